/*
 * Launch activity that adds nothing to the inherited BrowserActivity behaviour.
 */
package com.opera.mini.kaiqi;

import unnamed.BrowserActivity;

public class KaiqiBrowser extends BrowserActivity {

}
