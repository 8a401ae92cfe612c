// Stand-in for the AMap search SDK's suggested city (a search here never suggests one).
package com.amap.api.services.core;

public class SuggestionCity {
}
