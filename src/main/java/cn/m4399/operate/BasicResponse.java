package cn.m4399.operate;

import cn.m4399.operate.support.network.GenericResponse;

/**
 * {@link GenericResponse} under the name the activation check uses.
 */
public class BasicResponse extends GenericResponse {
}
