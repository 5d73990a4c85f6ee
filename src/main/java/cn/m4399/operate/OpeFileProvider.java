package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * Hands the SDK's files (recorded videos and their pictures) to other apps. The host declares it
 * with the authority {@code <package>.operate.FileProvider} and the paths {@code m4399_ope_file_paths}.
 */
public class OpeFileProvider extends FileProvider {
}
