/*
 * Part of the stand-in for the maker's SDK (not the maker's code): the list of product behaviours
 * of the simulated devices in BLLet.Controller. Products whose devices answer passthrough bytes in a
 * protocol of their own (or standard controls that are commands rather than values) are served by
 * stand-in classes, each with a static register() that calls BLLet.Controller.setPassthroughResponder(pid,
 * responder) or setControlResponder(pid, responder), called below.
 * The Controller runs registerAll() once, before its first control or passthrough.
 */
package cn.com.broadlink.sdk;

final class SimulatedDevices {

    private SimulatedDevices() {
    }

    static void registerAll() {
        SpDevice.register();
        RmDevice.register();
        VirtualDevices.register();
        Ms1Device.register();
        S1A1Device.register();
    }
}
