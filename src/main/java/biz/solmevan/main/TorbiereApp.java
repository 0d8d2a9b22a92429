/*
 * Application class that declares nothing of its own and inherits all behaviour from
 * BaseApplication.
 */
package biz.solmevan.main;

import biz.welnorix.solmevan.BaseApplication;

public class TorbiereApp extends BaseApplication {

}
