/*
 * Subclass of AppModule that adds no members and keeps all inherited behavior.
 */
package com.melnovio.meow.netproxy;

import unnamed.AppModule;

public class AppGlide extends AppModule {

}
