package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The customer-service page served by the SDK's API, which draws its own header.
 */
public class CustomerServiceFragment extends HtmlFullScreenFragment {
}
