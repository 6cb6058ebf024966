// Stand-in for the BJCA e-signature SDK (cn.org.bjca.sdk.core), which no registry serves. The real
// SDK talks to a certificate authority and shows its own screens; this one keeps the certificate on
// the device and does what can be done here for real, with only the members this project calls.
package cn.org.bjca.sdk.core.kit;

public interface SdkInterface {
}
