// Stand-in for the AMap search SDK's POI detail (never produced here).
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
