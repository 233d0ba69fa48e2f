// Stand-in for the platform's graph entity types: each name is a node label and the Type property.
package com.vi.graph.util;

public enum EntityType {
    Host, VirtualMachine, HyperVVM, Partition, IPAddress, IPConversation, Application, SuggestedApplication, Tier
}
