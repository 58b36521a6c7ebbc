package com.MiraLor.MeganTheeStallion.latestsong;

/**
 * The screen that tells its adapter how to bind an item.
 */
public interface ItemBindingProvider {

	ItemBindingUtils getItemBindingUtils();
}
