// Stand-in for the licence service's activation mode (the service is not on this machine).
package jp.syronor.activation;

public enum ActivationMode {
	Auto
}
