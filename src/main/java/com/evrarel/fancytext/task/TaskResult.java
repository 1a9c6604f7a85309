/*
 * Marker interface for the handle that submit returns; it declares no methods.
 */
package com.evrarel.fancytext.task;

public interface TaskResult<T> {
}
