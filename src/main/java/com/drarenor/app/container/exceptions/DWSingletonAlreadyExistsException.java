package com.drarenor.app.container.exceptions;

/**
 * Thrown when a second instance of a singleton class is created.
 */
public class DWSingletonAlreadyExistsException extends RuntimeException {

    public DWSingletonAlreadyExistsException(Object existingInstance) {
        super(String.format("singleton %s already exists!", existingInstance.getClass().getName()));
    }
}
