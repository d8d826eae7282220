/*
 * Unchecked exception that carries only a message and keeps no cause.
 */
package com.zalnerio.convention.exception;

public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }

}
