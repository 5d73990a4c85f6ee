package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * A customer-service page from elsewhere, shown under the SDK's navigation bar.
 */
public class CustomerServiceFragment54 extends HtmlFullScreenFragment54 {
}
