// Part of the backend stand-in (see StubServer): a group of endpoints (account, system, files,
// topics, articles, events, shop, live, video...), one class per group, each registering its
// endpoints by the path's tail after "/api/v1/".
package com.valrara.stub;

/**
 * 一组接口。新的一组写成一个实现本接口的类，并加进 StubServer.GROUPS。
 */
public interface ApiGroup {
    void register(StubServer server);
}
