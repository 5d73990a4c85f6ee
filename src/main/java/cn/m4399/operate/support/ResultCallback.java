/*
 * One method that receives a task's outcome wrapped in an AlResult.
 */
package cn.m4399.operate.support;

public interface ResultCallback<T> {
    void onResult(AlResult<T> result);
}
