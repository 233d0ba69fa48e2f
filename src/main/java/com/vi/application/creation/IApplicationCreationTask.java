package com.vi.application.creation;

/**
 * Contract to create Virtualwidom applications from the network data.
 *
 */
public interface IApplicationCreationTask extends Runnable {
}
