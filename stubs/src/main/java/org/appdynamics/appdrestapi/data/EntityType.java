// Stand-in for the AppDynamics REST SDK: the controller's entityType names that a violation can affect.
package org.appdynamics.appdrestapi.data;

public enum EntityType {
    BUSINESS_TRANSACTION, APPLICATION, APPLICATION_COMPONENT_NODE, APPLICATION_COMPONENT, BACKEND
}
