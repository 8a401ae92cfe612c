package net.tortavia.app.ui.util;

/**
 * The screen an EcgAdapter shows data for (CardioDistory). The code calls no method of it.
 */
public interface DataListener {
}
