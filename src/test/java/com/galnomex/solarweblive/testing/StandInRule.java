package com.galnomex.solarweblive.testing;

import org.junit.rules.ExternalResource;

import stubs.service.ServiceStandIn;

/**
 * Test support: runs the monitoring-service stand-in (stubs.service.ServiceStandIn, port 8089)
 * around each test, with fresh state. Use: {@code @Rule public final StandInRule service = new
 * StandInRule();} then {@code service.standIn()} for its controls (expireAccessTokens, ...).
 */
public class StandInRule extends ExternalResource {

    /**
     * JUnit makes a new test instance for each test, so every test also gets its own
     * ServiceStandIn.
     */
    private final ServiceStandIn standIn = new ServiceStandIn();

    public ServiceStandIn standIn() {
        return standIn;
    }

    @Override
    protected void before() throws Throwable {
        // Reset before start, so a test begins with no tokens issued and no hits counted.
        standIn.reset();
        standIn.start();
    }

    @Override
    protected void after() {
        // ExternalResource runs this after every test, including failed ones, so the port is free
        // for the next test.
        standIn.stop();
    }
}
