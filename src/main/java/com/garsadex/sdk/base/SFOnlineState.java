package com.garsadex.sdk.base;

/**
 * 网络链接状态
 */

public enum SFOnlineState {

    ONLINE_STATE_NONE(0), // 初始状态
    
    ONLINE_STATE_ONLINE(1),//在线
    
    ONLINE_STATE_OFFLINE(2);// 离线
    
    private final int mState;
    
    private SFOnlineState(int state){
        mState = state;
    }
    
    /**
     * Returns the number given at construction, so valueOfInt(toInt()) always gives back the same
     * constant.
     */
    public int toInt(){
        return mState;
    }
    
    
    /**
     * Any value other than 1 or 2, including 0 and negatives, maps to ONLINE_STATE_NONE.
     */
    public static SFOnlineState valueOfInt(int value){
        switch(value){
        case 1:{
            return SFOnlineState.ONLINE_STATE_ONLINE;
        }
        case 2:{
            return SFOnlineState.ONLINE_STATE_OFFLINE;
        }
        default:
            return SFOnlineState.ONLINE_STATE_NONE;
        }
    }
}
