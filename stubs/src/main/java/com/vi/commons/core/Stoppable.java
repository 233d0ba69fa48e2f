// Stand-in for the platform's interface of services that can be stopped.
package com.vi.commons.core;

public interface Stoppable {
    void stop() throws Exception;
}
