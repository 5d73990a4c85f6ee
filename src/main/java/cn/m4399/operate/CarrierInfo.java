package cn.m4399.operate;

/**
 * The carrier that a cellular request goes to; {@link NetworkCallback} keeps it with the request.
 */
class CarrierInfo {
}
