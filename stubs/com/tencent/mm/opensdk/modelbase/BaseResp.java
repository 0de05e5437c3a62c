// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which works only beside the WeChat app.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
}
