// Stand-in for the Kontagent analytics session interface: the members the SDK calls.
package com.kontagent.session;

import java.util.Map;

public interface ISession {
    boolean isStarted();

    void setCustomId(String customId);

    void start();

    void stop();

    void sendDeviceInformation(Map<String, String> params);

    void revenueTracking(int valueInCents, Map<String, String> params);

    void customEvent(String name, Map<String, String> params);
}
