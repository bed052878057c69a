// Stand-in for the location SDK's callback (not the real SDK).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
