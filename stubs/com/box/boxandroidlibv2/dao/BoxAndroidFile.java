// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2, no registry serves it): the
// Android type of a Box file, as parsed by AndroidBoxResourceHub.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFile;

public class BoxAndroidFile extends BoxFile {
}
