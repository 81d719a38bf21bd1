// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2, no registry serves it): the
// Android type of a Box collection, as parsed by AndroidBoxResourceHub.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxCollection;

public class BoxAndroidCollection extends BoxCollection {
}
