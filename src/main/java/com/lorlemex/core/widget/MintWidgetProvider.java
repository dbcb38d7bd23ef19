package com.lorlemex.core.widget;

/**
 * The app's widget provider, as declared in the manifest; all its work is in BaseWidgetProvider.
 */
public class MintWidgetProvider extends BaseWidgetProvider {
}
