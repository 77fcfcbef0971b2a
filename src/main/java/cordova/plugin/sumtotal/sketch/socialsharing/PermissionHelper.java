package cordova.plugin.sumtotal.sketch.socialsharing;

/**
 * Permission checks and requests for plugins: Cordova's own helper, whose static hasPermission and
 * requestPermissions hand on to the plugin's CordovaInterface, which routes the user's answer back to
 * the plugin's onRequestPermissionResult.
 */
public class PermissionHelper extends org.apache.cordova.PermissionHelper {
}
