package net.tortavia.app;

import android.os.Environment;

import java.io.File;

/**
 * Fixed places the app writes to.
 */
public class AppConfig {

	/** where taken and cropped pictures are saved, on external storage */
	public static final String DEFAULT_SAVE_IMAGE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator + "Careeach" + File.separator + "Images" + File.separator;
}
