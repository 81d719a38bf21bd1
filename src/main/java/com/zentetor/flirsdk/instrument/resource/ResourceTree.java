/*
 * Builds a fixed, static tree of named resource directories and typed leaves, and resolves
 * dot-separated paths against it. Each directory is created from a name and its parent directory,
 * starting from a nameless root, and each ResourceLeaf from a name, a typed default value and the
 * directory that holds it, so a leaf's full path is the chain of directory names down to its own
 * name. ResourceLeafTemp fields get only a name and a default, with no directory attached here.
 * All of this is static state created once, in declaration order, when the class initializes;
 * getFromPath then walks from the root, asking each directory for a child by name until the path
 * ends or a step finds nothing.
 */
package com.zentetor.flirsdk.instrument.resource;

/**
 * The ResourceTree defines the resource tree structure:
 * all resource directories and resource leaves.
 */
public class ResourceTree {
	/**
	 * Shared default for the String leaves and String templates below, so each of those defaults
	 * refers to this one constant.
	 */
	public static final String EMPTY_STRING = "";

    //--------------------------------------------------------------------------------------------------------------------------------------------
	// Here follows the definition of all resource directories and resource elements.
	private static final ResourceDir RES_ROOT = new ResourceDir(null,null);

	/**
	 * Directories are static finals, so each must be declared after its parent: naming a parent
	 * field that appears further down, inside an initializer, is an illegal forward reference and
	 * will not compile. The parent is always the constructor's second argument; the tab
	 * indentation is only a visual hint and does not always match it.
	 */
	private static final ResourceDir RES_DIR_IMAGE = new ResourceDir("image", RES_ROOT);
		/**
		 * Path image.contadj; RES_ADJUST_MODE and RES_CONTADJ_ONESHOT are built in it.
		 */
		private static final ResourceDir RES_DIR_CONTADJ = new ResourceDir("contadj", RES_DIR_IMAGE); // continuous adjustment subtree
		private static final ResourceDir RES_DIR_SYSIMG = new ResourceDir("sysimg", RES_DIR_IMAGE);
			/**
			 * Path image.sysimg.fusion; RES_DIR_FUSIONDATA and RES_DIR_FUSION_EXTRAINFO, declared
			 * further down, take it as their parent.
			 */
			private static final ResourceDir RES_DIR_FUSION = new ResourceDir("fusion", RES_DIR_SYSIMG);
	private static final ResourceDir RES_DIR_RTP = new ResourceDir("rtp", RES_ROOT);
	/**
	 * Deprecated, but still created with RES_ROOT as its parent, so gui and gui.system are built
	 * on every class load, and RES_SYSTEM_HIDEGRAPHICS is placed in gui.system.
	 */
	@Deprecated
	private static final ResourceDir RES_DIR_GUI = new ResourceDir("gui", RES_ROOT);
		@Deprecated
		private static final ResourceDir RES_DIR_GUI_SYSTEM = new ResourceDir("system", RES_DIR_GUI);
			/**
			 * Despite its indentation inside the gui block, the parent is RES_DIR_FUSION, so the
			 * path is image.sysimg.fusion.fusionData. This directory is public, although its
			 * parent is private.
			 */
			public static final ResourceDir RES_DIR_FUSIONDATA = new ResourceDir("fusionData", RES_DIR_FUSION);
			/**
			 * A second directory named extraInfo: this one is image.sysimg.fusion.extraInfo, while
			 * RES_DIR_EXTRAINFO is image.sysimg.basicImgData.extraInfo. The two differ only by
			 * parent, so a leaf's directory argument decides which one it lands in.
			 */
			private static final ResourceDir RES_DIR_FUSION_EXTRAINFO = new ResourceDir("extraInfo", RES_DIR_FUSION);
			private static final ResourceDir RES_DIR_PALETTE = new ResourceDir("palette", RES_DIR_SYSIMG);
			private static final ResourceDir RES_DIR_PALETTEDATA = new ResourceDir("paletteData", RES_DIR_PALETTE);
			private static final ResourceDir RES_DIR_MEASUREFUNCS = new ResourceDir("measureFuncs", RES_DIR_SYSIMG);
				/**
				 * Path image.sysimg.measureFuncs.spot. The RES_FUNCTION_* templates further down
				 * carry no directory of their own.
				 */
				public static final ResourceDir RES_DIR_SPOT = new ResourceDir("spot", RES_DIR_MEASUREFUNCS); // spot meter functions subtree
				/**
				 * The string names of the measure-function directories differ from the field
				 * names, so a path written by hand must use the string: RES_DIR_RECTANGLE is
				 * image.sysimg.measureFuncs.mbox, not ...rectangle.
				 */
				public static final ResourceDir RES_DIR_RECTANGLE = new ResourceDir("mbox", RES_DIR_MEASUREFUNCS); // rectangle meter functions subtree
				public static final ResourceDir RES_DIR_CIRCLE = new ResourceDir("mcircle", RES_DIR_MEASUREFUNCS); // circle meter functions subtree
				public static final ResourceDir RES_DIR_LINE = new ResourceDir("mline", RES_DIR_MEASUREFUNCS); // line meter functions subtree
				private static final ResourceDir RES_DIR_ISOTHERM = new ResourceDir("isotherm", RES_DIR_MEASUREFUNCS); // isotherm meter functions subtree
				/**
				 * The directory name is the string 1, which getFromPath passes to getByName like
				 * any other segment, so RES_ISOTHERM_ACTIVE sits at
				 * image.sysimg.measureFuncs.isotherm.1.active.
				 */
				private static final ResourceDir RES_DIR_ISO1 = new ResourceDir("1", RES_DIR_ISOTHERM); // isotherm nr 1 subtree
			private static final ResourceDir RES_DIR_BASICIMGDATA = new ResourceDir("basicImgData", RES_DIR_SYSIMG);
			/**
			 * Path image.sysimg.basicImgData.extraInfo; the lowT, highT, spanT and levelT leaves
			 * live here, not under the fusion extraInfo directory.
			 */
			private static final ResourceDir RES_DIR_EXTRAINFO = new ResourceDir("extraInfo", RES_DIR_BASICIMGDATA);
			private static final ResourceDir RES_DIR_OBJECTPARAMS = new ResourceDir("objectParams", RES_DIR_BASICIMGDATA);
			private static final ResourceDir RES_DIR_CALIBINFO = new ResourceDir("calibInfo", RES_DIR_BASICIMGDATA);
			private static final ResourceDir RES_DIR_EXTSENSORS = new ResourceDir("extSensors", RES_DIR_SYSIMG);
			/**
			 * Path image.sysimg.extSensors.general. It is public, and the RES_EXTSENSOR_*
			 * templates below are built without any directory.
			 */
			public static final ResourceDir RES_DIR_GENERAL = new ResourceDir("general", RES_DIR_EXTSENSORS);
		private static final ResourceDir RES_DIR_CCASE = new ResourceDir("ccase", RES_DIR_IMAGE);
		private static final ResourceDir RES_DIR_STATE = new ResourceDir("state", RES_DIR_IMAGE);
		private static final ResourceDir RES_DIR_IMAGE_SERVICES = new ResourceDir("services", RES_DIR_IMAGE);
			private static final ResourceDir RES_DIR_RANGE = new ResourceDir("range", RES_DIR_IMAGE_SERVICES);
			private static final ResourceDir RES_DIR_CHANNEL = new ResourceDir("channel", RES_DIR_IMAGE_SERVICES);
				private static final ResourceDir RES_DIR_STAGE = new ResourceDir("stage", RES_DIR_CHANNEL);
			/**
			 * Path image.services.store. RES_STORE_DBFILE through RES_STORE_BGSTORENOW use this
			 * directory, while RES_STORE_VOLUME and its neighbours use the root-level
			 * services.store.
			 */
			private static final ResourceDir RES_DIR_SERVICES_STORE = new ResourceDir("store", RES_DIR_IMAGE_SERVICES); // same name as RES_DIR_STORE in the root services subtree
				/**
				 * Path image.services.store.stage, a second stage directory beside
				 * image.services.channel.stage. RES_STORE_STAGE_END here is Boolean, while
				 * RES_STAGE_END in the channel stage is a String.
				 */
				private static final ResourceDir RES_DIR_STORE_STAGE = new ResourceDir("stage", RES_DIR_SERVICES_STORE);
						/**
						 * The parent is RES_DIR_IMAGE_SERVICES despite the deep indentation, so
						 * the path is image.services.nuc; it holds the commit and status leaves at
						 * the end of the class.
						 */
						private static final ResourceDir RES_DIR_IMAGE_SERVICES_NUC = new ResourceDir("nuc", RES_DIR_IMAGE_SERVICES);
	private static final ResourceDir RES_DIR_CAPS = new ResourceDir("caps", RES_ROOT);
		private static final ResourceDir RES_DIR_CONFIG = new ResourceDir("config", RES_DIR_CAPS);
			/**
			 * A second directory named image, at caps.config.image; it is a separate object from
			 * the top-level RES_DIR_IMAGE.
			 */
			private static final ResourceDir RES_DIR_CIMAGE = new ResourceDir("image", RES_DIR_CONFIG);
				private static final ResourceDir RES_DIR_FRAMEGRAB = new ResourceDir("framegrab", RES_DIR_CIMAGE);
				/**
				 * Path caps.config.image.framegrab.fusion. RES_DIR_HCF on the next line hangs from
				 * it, giving caps.config.image.framegrab.fusion.hcf.enabled for RES_HCF_ENABLED.
				 */
				private static final ResourceDir RES_DIR_FFUSION = new ResourceDir("fusion", RES_DIR_FRAMEGRAB);
				private static final ResourceDir RES_DIR_HCF = new ResourceDir("hcf", RES_DIR_FFUSION);
		/**
		 * Root-level despite its indentation: the path is just system, separate from the
		 * deprecated gui.system. RES_SYSTEM_USBFORCEFS is placed directly in it.
		 */
		private static final ResourceDir RES_DIR_SYSTEM = new ResourceDir("system", RES_ROOT);
			private static final ResourceDir RES_DIR_TIME = new ResourceDir("time", RES_DIR_SYSTEM);
			private static final ResourceDir RES_DIR_VCAM = new ResourceDir("vcam", RES_DIR_SYSTEM);
			private static final ResourceDir RES_DIR_FOCUS = new ResourceDir("focus", RES_DIR_SYSTEM);
		/**
		 * Root-level, path ui; the settings, userSettings and setup directories below take it as
		 * parent.
		 */
		private static final ResourceDir RES_DIR_UI = new ResourceDir("ui", RES_ROOT);
			private static final ResourceDir RES_DIR_SETTINGS = new ResourceDir("settings", RES_DIR_UI);
				/**
				 * Deprecated like the gui directories, yet still created under ui.settings, so
				 * RES_SETTINGS_LINEGRAPH gets the path ui.settings.view.lineGraph.
				 */
				@Deprecated
				private static final ResourceDir RES_DIR_VIEW = new ResourceDir("view", RES_DIR_SETTINGS);
			private static final ResourceDir RES_DIR_USERSETTINGS = new ResourceDir("userSettings", RES_DIR_UI);
			private static final ResourceDir RES_DIR_SETUP = new ResourceDir("setup", RES_DIR_UI);
				private static final ResourceDir RES_DIR_SETUP_FUSION = new ResourceDir("fusion", RES_DIR_SETUP);
		private static final ResourceDir RES_DIR_SERVICES = new ResourceDir("services", RES_ROOT);
			/**
			 * Path services.store; it holds the volume, fileCount, nextFile and lastFile leaves.
			 */
			private static final ResourceDir RES_DIR_STORE = new ResourceDir("store", RES_DIR_SERVICES); // same name as RES_DIR_SERVICES_STORE in the image services subtree
				/**
				 * The parent is RES_DIR_SERVICES, not RES_DIR_STORE as the indentation suggests,
				 * so the path is services.volumes.
				 */
				public static final ResourceDir RES_DIR_VOLUMES = new ResourceDir("volumes", RES_DIR_SERVICES);
			private static final ResourceDir RES_DIR_NET = new ResourceDir("net", RES_DIR_SERVICES);
			private static final ResourceDir RES_DIR_BLUETOOTH = new ResourceDir("bluetooth", RES_DIR_SERVICES);
				/**
				 * Path services.bluetooth.paired. It is public, and the RES_PAIRED_* templates
				 * further down have no directory of their own.
				 */
				public static final ResourceDir RES_DIR_PAIRED = new ResourceDir("paired", RES_DIR_BLUETOOTH);
		private static final ResourceDir RES_DIR_CALIB = new ResourceDir("calib", RES_ROOT);
			/**
			 * Path calib.ccase, a different directory from image.ccase, which is the one that
			 * holds the RES_CCASE_CCASE leaf.
			 */
			public static final ResourceDir RES_DIR_CALIB_CCASE = new ResourceDir("ccase", RES_DIR_CALIB);
		private static final ResourceDir RES_DIR_VERSION = new ResourceDir("version", RES_ROOT);
			private static final ResourceDir RES_DIR_PRODUCT = new ResourceDir("product", RES_DIR_VERSION);
			private static final ResourceDir RES_DIR_KITS = new ResourceDir("kits", RES_DIR_VERSION);
				/**
				 * Path version.kits.osimgkit; RES_OSIMGKIT_NAME is its only leaf here.
				 */
				private static final ResourceDir RES_DIR_OSIMGKIT = new ResourceDir("osimgkit", RES_DIR_KITS);
		private static final ResourceDir RES_DIR_POWER = new ResourceDir("power", RES_ROOT);
			private static final ResourceDir RES_DIR_VALUES = new ResourceDir("values", RES_DIR_POWER);
			private static final ResourceDir RES_DIR_STATES = new ResourceDir("states", RES_DIR_POWER);
                /**
                 * Root-level despite the extra indentation; RES_PATHS_BINARY ends up at
                 * appl.paths.binary.
                 */
                private static final ResourceDir RES_DIR_APPL = new ResourceDir("appl", RES_ROOT);
                        private static final ResourceDir RES_DIR_PATHS = new ResourceDir("paths", RES_DIR_APPL);
				/**
				 * Root-level, like appl; the autoNuc directory below gives RES_TCOMP_AUTO_NUC the
				 * path tcomp.services.autoNuc.active.
				 */
				private static final ResourceDir RES_DIR_TCOMP = new ResourceDir("tcomp", RES_ROOT);
				private static final ResourceDir RES_DIR_TCOMP_SERVICES = new ResourceDir("services", RES_DIR_TCOMP);
						private static final ResourceDir RES_DIR_TCOMP_SERVICES_NUC = new ResourceDir("autoNuc", RES_DIR_TCOMP_SERVICES);

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// At last define the resource elements.
	public static final ResourceLeaf<Boolean> RES_TCOMP_AUTO_NUC					= new ResourceLeaf<>("active", false, RES_DIR_TCOMP_SERVICES_NUC);

	/**
	 * Each ResourceLeaf takes a name, a default and its directory. The diamond infers the type
	 * argument from the field's declared type, so the default literal has to box to that type.
	 */
	public static final ResourceLeaf<String> RES_ADJUST_MODE						= new ResourceLeaf<>("adjMode", "manual", RES_DIR_CONTADJ);
	public static final ResourceLeaf<Boolean> RES_CONTADJ_ONESHOT                    = new ResourceLeaf<>("oneShot", false ,RES_DIR_CONTADJ);

	/**
	 * The seven fusionData leaves are all Integer with default 0 and share one directory,
	 * image.sysimg.fusion.fusionData.
	 */
	public static final ResourceLeaf<Integer> RES_FUSIONDATA_VALIDMODES				= new ResourceLeaf<>("validModes", 0, RES_DIR_FUSIONDATA);
	public static final ResourceLeaf<Integer> RES_FUSIONDATA_FUSIONMODE			= new ResourceLeaf<>("fusionMode", 0, RES_DIR_FUSIONDATA);
	public static final ResourceLeaf<Integer> RES_FUSIONDATA_USELEVELSPAN			= new ResourceLeaf<>("useLevelSpan", 0, RES_DIR_FUSIONDATA);
	public static final ResourceLeaf<Integer> RES_FUSIONDATA_FIRSTFUSIONX			= new ResourceLeaf<>("firstFusionX", 0, RES_DIR_FUSIONDATA);
	public static final ResourceLeaf<Integer> RES_FUSIONDATA_FIRSTFUSIONY			= new ResourceLeaf<>("firstFusionY", 0, RES_DIR_FUSIONDATA);
	public static final ResourceLeaf<Integer> RES_FUSIONDATA_LASTFUSIONX			= new ResourceLeaf<>("lastFusionX", 0, RES_DIR_FUSIONDATA);
	public static final ResourceLeaf<Integer> RES_FUSIONDATA_LASTFUSIONY			= new ResourceLeaf<>("lastFusionY", 0, RES_DIR_FUSIONDATA);

	/**
	 * Double defaults are written as 0.0. With the diamond the type argument is Double, and an int
	 * literal such as 0 does not box to Double, so the line would not compile.
	 */
	public static final ResourceLeaf<Double> RES_EXTRAINFO_LOWT					= new ResourceLeaf<>("lowT", 0.0, RES_DIR_EXTRAINFO);
	public static final ResourceLeaf<Double> RES_EXTRAINFO_HIGHT                   = new ResourceLeaf<>("highT", 0.0, RES_DIR_EXTRAINFO);
	public static final ResourceLeaf<Double> RES_EXTRAINFO_SPANT                   = new ResourceLeaf<>("spanT", 0.0, RES_DIR_EXTRAINFO);
	public static final ResourceLeaf<Double> RES_EXTRAINFO_LEVELT                  = new ResourceLeaf<>("levelT", 0.0, RES_DIR_EXTRAINFO);
	
	public static final ResourceLeaf<Double> RES_OBJECTPARAMS_EMISSIVITY			= new ResourceLeaf<>("emissivity", 0.0, RES_DIR_OBJECTPARAMS);
	public static final ResourceLeaf<Double> RES_OBJECTPARAMS_AMBTEMP				= new ResourceLeaf<>("ambTemp", 0.0, RES_DIR_OBJECTPARAMS);
	public static final ResourceLeaf<Double> RES_OBJECTPARAMS_OBJECTDISTANCE		= new ResourceLeaf<>("objectDistance", 0.0, RES_DIR_OBJECTPARAMS);
	public static final ResourceLeaf<Double> RES_OBJECTPARAMS_RELHUM				= new ResourceLeaf<>("relHum", 0.0, RES_DIR_OBJECTPARAMS);
	public static final ResourceLeaf<Double> RES_OBJECTPARAMS_ATMTEMP				= new ResourceLeaf<>("atmTemp", 0.0, RES_DIR_OBJECTPARAMS);

	/**
	 * Both palette leaves sit directly in image.sysimg.palette, one level above paletteData.
	 */
	public static final ResourceLeaf<String> RES_PALETTE_READFILE					= new ResourceLeaf<>("readFile", EMPTY_STRING, RES_DIR_PALETTE);
	public static final ResourceLeaf<String> RES_PALETTE_RAWDATA					= new ResourceLeaf<>("rawData", EMPTY_STRING, RES_DIR_PALETTE);

	/**
	 * reversed is stored as an Integer, not a Boolean, with default 0.
	 */
	public static final ResourceLeaf<Integer> RES_PALETTEDATA_REVERSED				= new ResourceLeaf<>("reversed", 0, RES_DIR_PALETTEDATA);
	public static final ResourceLeaf<String> RES_PALETTEDATA_COLORS				= new ResourceLeaf<>("colors", EMPTY_STRING, RES_DIR_PALETTEDATA);

	/**
	 * The leaf name active is reused in other directories, for example by RES_TCOMP_AUTO_NUC and
	 * RES_CHANNEL_ACTIVE; only the directory tells these elements apart.
	 */
	public static final ResourceLeaf<Boolean> RES_ISOTHERM_ACTIVE					= new ResourceLeaf<>("active", false, RES_DIR_ISO1);

	public static final ResourceLeaf<Boolean> RES_HCF_ENABLED						= new ResourceLeaf<>("enabled", false, RES_DIR_HCF);

	// All measure functions have these elements, but are placed in different directories: spot, mbox, mcircle, mline, isotherm
	public static final ResourceLeafTemp<Boolean> RES_FUNCTION_ACTIVE				= new ResourceLeafTemp<>("active", false);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_POSX				= new ResourceLeafTemp<>("x", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_POSY				= new ResourceLeafTemp<>("y", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_WIDTH				= new ResourceLeafTemp<>("width", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_HEIGHT				= new ResourceLeafTemp<>("height", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_RADIUS				= new ResourceLeafTemp<>("radius", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_POSX1				= new ResourceLeafTemp<>("x1", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_POSY1				= new ResourceLeafTemp<>("y1", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_POSX2				= new ResourceLeafTemp<>("x2", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_POSY2				= new ResourceLeafTemp<>("y2", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_SIGNALARRAY			= new ResourceLeafTemp<>("signalArray", 0);
	/**
	 * The validity fields are String-typed with an empty default, while the value fields next to
	 * them, such as valueT, avgT, minT and maxT, are Double with 0.0.
	 */
	public static final ResourceLeafTemp<String> RES_FUNCTION_MAXVALID				= new ResourceLeafTemp<>("maxValid", EMPTY_STRING);
	public static final ResourceLeafTemp<String> RES_FUNCTION_MINVALID				= new ResourceLeafTemp<>("minValid", EMPTY_STRING);
	public static final ResourceLeafTemp<String> RES_FUNCTION_AVGVALID				= new ResourceLeafTemp<>("avgValid", EMPTY_STRING);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_CALCMASK			= new ResourceLeafTemp<>("calcMask", 0);
	//Results of function
	public static final ResourceLeafTemp<Double> RES_FUNCTION_VALUET				= new ResourceLeafTemp<>("valueT", 0.0);
	public static final ResourceLeafTemp<String> RES_FUNCTION_VALUEVALID			= new ResourceLeafTemp<>("valueValid", EMPTY_STRING);
	public static final ResourceLeafTemp<Double> RES_FUNCTION_AVGT					= new ResourceLeafTemp<>("avgT", 0.0);
	public static final ResourceLeafTemp<Double> RES_FUNCTION_MINT					= new ResourceLeafTemp<>("minT", 0.0);
	public static final ResourceLeafTemp<Double> RES_FUNCTION_MAXT					= new ResourceLeafTemp<>("maxT", 0.0);
	public static final ResourceLeafTemp<Double> RES_FUNCTION_DIM_AREA				= new ResourceLeafTemp<>("dimArea", 0.0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_MAXX				= new ResourceLeafTemp<>("maxX", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_MAXY				= new ResourceLeafTemp<>("maxY", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_MINX				= new ResourceLeafTemp<>("minX", 0);
	public static final ResourceLeafTemp<Integer> RES_FUNCTION_MINY				= new ResourceLeafTemp<>("minY", 0);
	// Time belongs to system
	public static final ResourceLeaf<Integer> RES_TIME_YEAR							= new ResourceLeaf<>("year", 1, RES_DIR_TIME);
	public static final ResourceLeaf<Integer> RES_TIME_MONTH						= new ResourceLeaf<>("month", 1, RES_DIR_TIME);
	public static final ResourceLeaf<Integer> RES_TIME_DAY							= new ResourceLeaf<>("day", 1, RES_DIR_TIME);
	public static final ResourceLeaf<Integer> RES_TIME_HOUR						= new ResourceLeaf<>("hour", 0, RES_DIR_TIME);
	public static final ResourceLeaf<Integer> RES_TIME_MINUTE						= new ResourceLeaf<>("min", 0, RES_DIR_TIME);
	public static final ResourceLeaf<Integer> RES_TIME_SECOND						= new ResourceLeaf<>("sec", 0, RES_DIR_TIME);
	/**
	 * tz is a Double, unlike the Integer date and clock fields, so it can hold a fractional value.
	 */
	public static final ResourceLeaf<Double> RES_TIME_TIMEZONE						= new ResourceLeaf<>("tz", 0.0, RES_DIR_TIME);
	/**
	 * control is the only time leaf whose default is a non-empty String, SET.
	 */
	public static final ResourceLeaf<String>	RES_TIME_CONTROL					= new ResourceLeaf<>("control", "SET", RES_DIR_TIME);
	public static final ResourceLeaf<Boolean> RES_VCAM_TORCH						= new ResourceLeaf<>("torch", false, RES_DIR_VCAM);
	// Focus
	public static final ResourceLeaf<Integer> RES_FOCUS_SPEED						= new ResourceLeaf<>("speed", 0, RES_DIR_FOCUS);
	public static final ResourceLeaf<Boolean> RES_FOCUS_AUTOFULL					= new ResourceLeaf<>("autofull", false, RES_DIR_FOCUS);
	public static final ResourceLeaf<String> RES_FOCUS_MODE						= new ResourceLeaf<>("mode", "normal", RES_DIR_FOCUS);
	// UI
	public static final ResourceLeaf<Boolean> RES_SETTINGS_HIDELIVELOGO			= new ResourceLeaf<>("hideLiveLogo", false, RES_DIR_SETTINGS);

	/**
	 * Lives in the deprecated view directory, so its path is ui.settings.view.lineGraph.
	 */
	@Deprecated
	public static final ResourceLeaf<Boolean> RES_SETTINGS_LINEGRAPH				= new ResourceLeaf<>("lineGraph",false, RES_DIR_VIEW);
	public static final ResourceLeaf<Boolean> RES_USERSETTINGS_LINEPROFILEENABLED	= new ResourceLeaf<>("lineProfileEnabled",false, RES_DIR_USERSETTINGS);
	public static final ResourceLeaf<Boolean> RES_USERSETTINGS_SIMULTANEOUSSAVESUPPORTED	= new ResourceLeaf<>("simultaneousSaveSupported",false, RES_DIR_USERSETTINGS);
	public static final ResourceLeaf<String> RES_USERSETTINGS_SIMULTANEOUSSAVE			= new ResourceLeaf<>("simultaneousSave",EMPTY_STRING, RES_DIR_USERSETTINGS);
	/**
	 * This hideGraphics is gui.system.hideGraphics. The leaf with the same name on the next line
	 * is ui.userSettings.hideGraphics, a separate element.
	 */
	@Deprecated
	public static final ResourceLeaf<Boolean> RES_SYSTEM_HIDEGRAPHICS			= new ResourceLeaf<>("hideGraphics", false, RES_DIR_GUI_SYSTEM);
	public static final ResourceLeaf<Boolean> RES_USERSETTINGS_HIDEGRAPHICS		= new ResourceLeaf<>("hideGraphics", false, RES_DIR_USERSETTINGS);
	public static final ResourceLeaf<Boolean> RES_USERSETTINGS_HIDEALL 			= new ResourceLeaf<>("hideAll", false, RES_DIR_USERSETTINGS);
	public static final ResourceLeaf<Boolean> RES_USERSETTINGS_DISPLAYLOGO		= new ResourceLeaf<>("displayLogo", false, RES_DIR_USERSETTINGS);
	// Services
	public static final ResourceLeaf<String>		RES_STORE_VOLUME							= new ResourceLeaf<>("volume", EMPTY_STRING, RES_DIR_STORE);
	/**
	 * These root-level services.store leaves share the RES_STORE_ prefix with the
	 * image.services.store leaves further down. Check the directory argument, not the prefix, to
	 * see which store a field belongs to.
	 */
	public static final ResourceLeaf<Integer>	RES_STORE_FILECOUNT							= new ResourceLeaf<>("fileCount", 0, RES_DIR_STORE);
	public static final ResourceLeaf<String>		RES_STORE_NEXTFILE							= new ResourceLeaf<>("nextFile", EMPTY_STRING, RES_DIR_STORE);
	public static final ResourceLeaf<String>		RES_STORE_LASTFILE							= new ResourceLeaf<>("lastFile", EMPTY_STRING, RES_DIR_STORE);
	/**
	 * Volume templates take no directory; RES_DIR_VOLUMES is the public services.volumes directory
	 * built above.
	 */
	public static final ResourceLeafTemp<Integer>	RES_VOLUME_KBYTESFREE						= new ResourceLeafTemp<>("kBytesFree", 0);
	public static final ResourceLeafTemp<String>	RES_VOLUME_DIRECTORY						= new ResourceLeafTemp<>("directory", EMPTY_STRING);
	public static final ResourceLeafTemp<String>	RES_VOLUME_PATH								= new ResourceLeafTemp<>("path", EMPTY_STRING);
	public static final ResourceLeaf<String>		RES_NET_NAME								= new ResourceLeaf<>("name", EMPTY_STRING, RES_DIR_NET);
	
	/**
	 * Path image.ccase.ccase: the directory and the leaf share the name ccase.
	 */
	public static final ResourceLeaf<String> RES_CCASE_CCASE						= new ResourceLeaf<>("ccase", EMPTY_STRING, RES_DIR_CCASE);
	/**
	 * TMax and TMin are templates with no directory, unlike the ccase leaf just above them.
	 */
	public static final ResourceLeafTemp<Double> RES_CCASE_TMAX					= new ResourceLeafTemp<>("TMax", 0.0);
	public static final ResourceLeafTemp<Double> RES_CCASE_TMIN					= new ResourceLeafTemp<>("TMin", 0.0);
	
	/**
	 * Range and channel each have their own commit leaf, at image.services.range.commit and
	 * image.services.channel.commit.
	 */
	public static final ResourceLeaf<String> RES_RANGE_CASEINDEX					= new ResourceLeaf<>("caseIndex", EMPTY_STRING, RES_DIR_RANGE);
	public static final ResourceLeaf<Boolean> RES_RANGE_COMMIT						= new ResourceLeaf<>("commit", false, RES_DIR_RANGE);

	public static final ResourceLeaf<String> RES_STATE_CHANNEL						= new ResourceLeaf<>("channel", EMPTY_STRING, RES_DIR_STATE);
	public static final ResourceLeaf<String> RES_CHANNEL_ACTIVE						= new ResourceLeaf<>("active", EMPTY_STRING, RES_DIR_CHANNEL);
	public static final ResourceLeaf<Boolean> RES_CHANNEL_COMMIT					= new ResourceLeaf<>("commit", false, RES_DIR_CHANNEL);
	
	/**
	 * Path image.services.channel.stage.end; a String here, unlike the Boolean end leaf in the
	 * store stage.
	 */
	public static final ResourceLeaf<String> RES_STAGE_END							= new ResourceLeaf<>("end", EMPTY_STRING, RES_DIR_STAGE);

	/**
	 * Three String leaves in version.product: name, serial and article.
	 */
	public static final ResourceLeaf<String> RES_PRODUCT_NAME						= new ResourceLeaf<>("name", EMPTY_STRING, RES_DIR_PRODUCT);
	public static final ResourceLeaf<String> RES_PRODUCT_SERIAL					= new ResourceLeaf<>("serial", EMPTY_STRING, RES_DIR_PRODUCT);
	public static final ResourceLeaf<String> RES_PRODUCT_ARTICLE					= new ResourceLeaf<>("article", EMPTY_STRING, RES_DIR_PRODUCT);

	public static final ResourceLeaf<String> RES_OSIMGKIT_NAME						= new ResourceLeaf<>("name", EMPTY_STRING, RES_DIR_OSIMGKIT);

	public static final ResourceLeaf<String> RES_CALIBINFO_LENSFOVPRESENT			= new ResourceLeaf<>("lensFovPresent", EMPTY_STRING, RES_DIR_CALIBINFO);

	/**
	 * Path power.values.remaining, an Integer with default 0.
	 */
	public static final ResourceLeaf<Integer> RES_VALUES_REMAINING					= new ResourceLeaf<>("remaining", 0, RES_DIR_VALUES);

	/**
	 * Path power.states.AC; the leaf name is written in upper case.
	 */
	public static final ResourceLeaf<Boolean> RES_STATES_AC							= new ResourceLeaf<>("AC", false, RES_DIR_STATES);

	/**
	 * Path ui.setup.fusion.fusionAlways, in the fusion directory under ui.setup, not the one under
	 * image.sysimg.
	 */
	public static final ResourceLeaf<Boolean> RES_FUSION_FUSIONALWAYS				= new ResourceLeaf<>("fusionAlways", false, RES_DIR_SETUP_FUSION);	

	public static final ResourceLeaf<String>	RES_STORE_DBFILE					= new ResourceLeaf<>("dbFile", EMPTY_STRING,RES_DIR_SERVICES_STORE);
	public static final ResourceLeaf<String>		RES_STORE_FORMAT				= new ResourceLeaf<>("format", EMPTY_STRING, RES_DIR_SERVICES_STORE);
	public static final ResourceLeaf<String>		RES_STORE_CREATEIIG				= new ResourceLeaf<>("createIIG", EMPTY_STRING, RES_DIR_SERVICES_STORE);
	public static final ResourceLeaf<String>		RES_STORE_COMPLETESTATUS		= new ResourceLeaf<>("completeStatus", EMPTY_STRING, RES_DIR_SERVICES_STORE);
	public static final ResourceLeaf<String>		RES_STORE_COMBOVISUALFILENAME	= new ResourceLeaf<>("comboVisualFilename", EMPTY_STRING, RES_DIR_SERVICES_STORE);
	public static final ResourceLeaf<String>		RES_STORE_FILENAME				= new ResourceLeaf<>("filename", EMPTY_STRING, RES_DIR_SERVICES_STORE);
	/**
	 * This commit is image.services.store.commit, and bgStoreNow sits beside it in the same
	 * directory.
	 */
	public static final ResourceLeaf<Boolean>		RES_STORE_COMMIT				= new ResourceLeaf<>("commit", false, RES_DIR_SERVICES_STORE);
	public static final ResourceLeaf<Boolean>		RES_STORE_BGSTORENOW			= new ResourceLeaf<>("bgStoreNow",false, RES_DIR_SERVICES_STORE);
	
	
	/**
	 * Path image.services.store.stage.end, a Boolean with default false.
	 */
	public static final ResourceLeaf<Boolean> RES_STORE_STAGE_END					= new ResourceLeaf<>("end", false,RES_DIR_STORE_STAGE);

	/**
	 * Path rtp.frequency, the only leaf placed in the root-level rtp directory.
	 */
	public static final ResourceLeaf<Double> RES_RTP_FREQUENCY						= new ResourceLeaf<>("frequency", 0.0, RES_DIR_RTP);
	// Ext sensors
	public static final ResourceLeafTemp<Boolean> RES_EXTSENSOR_ACTIVE				= new ResourceLeafTemp<>("active", false);
	public static final ResourceLeafTemp<String> RES_EXTSENSOR_ID					= new ResourceLeafTemp<>("id", EMPTY_STRING);
	public static final ResourceLeafTemp<Integer> RES_EXTSENSOR_COUNT				= new ResourceLeafTemp<>("count", 0);
	public static final ResourceLeafTemp<String> RES_EXTSENSOR_NAME					= new ResourceLeafTemp<>("name", EMPTY_STRING);
	public static final ResourceLeafTemp<String> RES_EXTSENSOR_QUANTITY				= new ResourceLeafTemp<>("quantity", EMPTY_STRING);
	public static final ResourceLeafTemp<String> RES_EXTSENSOR_AUXINFO				= new ResourceLeafTemp<>("auxInfo", EMPTY_STRING);
	public static final ResourceLeafTemp<String> RES_EXTSENSOR_MEASINFO				= new ResourceLeafTemp<>("measInfo", EMPTY_STRING);
	public static final ResourceLeafTemp<Double> RES_EXTSENSOR_DVALUE				= new ResourceLeafTemp<>("dValue", 0.0);
	public static final ResourceLeafTemp<Integer> RES_EXTSENSOR_PREC				= new ResourceLeafTemp<>("prec", 0);
	public static final ResourceLeafTemp<Boolean> RES_EXTSENSOR_ISDIFF				= new ResourceLeafTemp<>("isDiff", false);
	public static final ResourceLeafTemp<Boolean> RES_EXTSENSOR_DVALUEVALID			= new ResourceLeafTemp<>("dValueValid", false);
	/**
	 * The paired templates mirror the volume and sensor templates: name and default only, with
	 * RES_DIR_PAIRED as the public directory.
	 */
	public static final ResourceLeafTemp<String> RES_PAIRED_ADDR					= new ResourceLeafTemp<>("addr", EMPTY_STRING);
	public static final ResourceLeafTemp<String> RES_PAIRED_NAME					= new ResourceLeafTemp<>("name", EMPTY_STRING);
	public static final ResourceLeafTemp<Integer> RES_PAIRED_READDATA				= new ResourceLeafTemp<>("readData", 0);
	// Fusion extra info
	public static final ResourceLeaf<Double> RES_EXTRAINFO_FUSIONHIGHT				= new ResourceLeaf<>("fusionHighT", 0.0, RES_DIR_FUSION_EXTRAINFO);
	public static final ResourceLeaf<Double> RES_EXTRAINFO_FUSIONLOWT				= new ResourceLeaf<>("fusionLowT", 0.0, RES_DIR_FUSION_EXTRAINFO);


	/**
	 * Path appl.paths.binary.
	 */
	public static final ResourceLeaf<String> RES_PATHS_BINARY = new ResourceLeaf<>("binary",EMPTY_STRING,RES_DIR_PATHS);
    /**
     * Sits directly in the root-level system directory, giving system.usbforcefs, an Integer with
     * default 0.
     */
    public static final ResourceLeaf<Integer> RES_SYSTEM_USBFORCEFS = new ResourceLeaf<>("usbforcefs", 0, RES_DIR_SYSTEM);

	/**
	 * The leaf name is commit, so the path is image.services.nuc.commit, separate from the autoNuc
	 * active leaf under tcomp.
	 */
	public static final ResourceLeaf<Boolean> RES_IMAGE_FORCE_NUC	= new ResourceLeaf<>("commit", false, RES_DIR_IMAGE_SERVICES_NUC);
	public static final ResourceLeaf<Integer> RES_IMAGE_NUC_STATUS	= new ResourceLeaf<>("status", 0, RES_DIR_IMAGE_SERVICES_NUC);
	/**
	 * Resolves a dot-separated path starting at the root directory.
	 * Returns null if no element exists at that path.
	 */
	public static ResourceElement getFromPath(String path)
	{
		// The walk starts at the nameless root, so the first segment is looked up among the root's
		// children. For example, image.sysimg.palette.rawData calls getByName four times.
		ResourceElement currentElement = RES_ROOT;
		// split takes a regex, hence the escaped dot. It drops trailing empty segments, so image.
		// resolves the same as image; a null path throws NullPointerException here.
		String[] split = path.split("\\.");
		// The null test stops the loop as soon as a step finds nothing, so later segments are
		// never looked up.
		for(int i = 0; i < split.length && currentElement != null; i++)
		{
			// Only a directory can go one level deeper: once a leaf has been reached, any further
			// segment gives null, so rtp.frequency.x returns null. A path that stops at a
			// directory, such as rtp, returns that directory itself.
			currentElement = currentElement instanceof ResourceDir ? ((ResourceDir)currentElement).getByName(split[i]) : null;
		}
		// The caller receives a ResourceElement and must check its runtime type to tell a
		// directory from a leaf.
		return currentElement;
	}
}
