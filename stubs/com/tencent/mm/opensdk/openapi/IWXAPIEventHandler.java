// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which works only beside the WeChat app.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
