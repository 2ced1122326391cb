package com.galrovex.teacher.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

//微信部分
public class WXEntryActivity extends AbsWXCallbackActivity {

}
