// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2, no registry serves it): parses
// files, folders and collections into the Android types the project checks for.
package com.box.boxandroidlibv2.jsonparsing;

import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.IBoxType;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;

public class AndroidBoxResourceHub extends BoxResourceHub {

    @Override
    protected Class getObjectClassGivenConcreteIBoxType(IBoxType type) {
        if (type == BoxResourceType.FILE) {
            return BoxAndroidFile.class;
        }
        if (type == BoxResourceType.FOLDER) {
            return BoxAndroidFolder.class;
        }
        if (type == BoxResourceType.OAUTH_DATA) {
            return BoxAndroidOAuthData.class;
        }
        Class c = super.getObjectClassGivenConcreteIBoxType(type);
        return c == BoxCollection.class ? BoxAndroidCollection.class : c;
    }
}
