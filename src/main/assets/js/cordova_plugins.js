// The app's Cordova plugin list for the H5 device pages. The bridges (BLNativeBridge,
// BLIftttBridge in res/xml/config.xml) are called with cordova.exec, so no JS module is listed.
cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = [];
module.exports.metadata = {};
});
