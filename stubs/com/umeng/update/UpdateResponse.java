// Stand-in for Umeng update's UpdateResponse (the update server's answer): no server is reachable, so no answer
// carries a new version.
package com.umeng.update;

public class UpdateResponse {
}
