package com.melnovio.meow.netproxy;

import unnamed.BaseGlideModule;

/**
 * Glide module for the app; the inherited base supplies its setup.
 */
public class AppGlide extends BaseGlideModule {

}
