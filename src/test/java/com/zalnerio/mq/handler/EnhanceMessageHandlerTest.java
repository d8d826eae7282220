/*
 * Unit tests of dispatchMessage on a Mockito mock of the abstract handler that runs real methods.
 * Only the hooks stubbed in each test change what the dispatch does, so each test isolates one
 * branch: filtering, going past the retry limit, or rethrowing.
 */
package com.zalnerio.mq.handler;

import com.zalnerio.convention.exception.ServiceException;
import com.zalnerio.mq.dto.BaseMessage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class EnhanceMessageHandlerTest {

    /**
     * CALLS_REAL_METHODS lets an abstract class be mocked; its abstract methods, unless stubbed,
     * return defaults such as false and 0.
     */
    @SuppressWarnings("unchecked")
    private final EnhanceMessageHandler<BaseMessage> handler = mock(EnhanceMessageHandler.class, CALLS_REAL_METHODS);

    /**
     * JUnit builds a new test instance per method, so each test starts with retryTimes 0.
     */
    private final BaseMessage message = new BaseMessage();

    @Test
    void filteredMessageIsNotHandled() {
        when(handler.filter(message)).thenReturn(true);
        handler.dispatchMessage(message);
        verify(handler, never()).handleMessage(message);
    }

    @Test
    void messagePastMaxRetryTimesGoesToHandleMaxRetryExceeded() {
        // Four retries is past the handler's limit, as this test's name states.
        message.setRetryTimes(4);
        handler.dispatchMessage(message);
        verify(handler).handleMaxRetryExceeded(message);
        verify(handler, never()).handleMessage(message);
    }

    @Test
    void failingMessageThrowsServiceExceptionWhenThrowExceptionIsOn() {
        // handleMessage is stubbed to throw, and with throwException true the failure surfaces as
        // ServiceException.
        doThrow(new IllegalStateException("失败")).when(handler).handleMessage(message);
        when(handler.throwException()).thenReturn(true);
        assertThrows(ServiceException.class, () -> handler.dispatchMessage(message));
    }

}
