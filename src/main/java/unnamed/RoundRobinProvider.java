/*
 * Provides the "round_robin" policy by creating a RoundRobinBalancer for each helper; parseConfig
 * ignores its map and returns a new "no service config" result on every call.
 */
package unnamed;

import java.util.Map;

public final class RoundRobinProvider extends BalancerProvider {
    public static final int PRIORITY = 0;

    @Override
    public final String getPolicyName() {
        return "round_robin";
    }

    @Override
    public final Transport newBalancer(Objects2 helper) {
        return new RoundRobinBalancer(helper);
    }

    @Override
    public final ParsedConfig parseConfig(Map map) {
        return new ParsedConfig("no service config");
    }
}
