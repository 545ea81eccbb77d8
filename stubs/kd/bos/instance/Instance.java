package kd.bos.instance;

/**
 * Stand-in for the platform's instance information: the cluster name comes from the system
 * property cluster.name.
 */
public class Instance {

	public static String getClusterName() {
		return System.getProperty("cluster.name", "local");
	}
}
