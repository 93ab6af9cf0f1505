/*
 * Callback that receives a task's result; T matches the task's result type.
 */
package com.brinodex.chat.communicator;

public interface CommunicatorTaskListener<T>{
    public void onTaskComplete( T response );
}
