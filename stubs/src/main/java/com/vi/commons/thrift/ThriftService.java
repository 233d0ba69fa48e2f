// Stand-in for the platform's Thrift service contract: a handler that gives its processor and port.
package com.vi.commons.thrift;

import org.apache.thrift.TProcessor;

public interface ThriftService {
    TProcessor getProcessor();

    int getPort();
}
