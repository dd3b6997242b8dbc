/*
 * Reads the first line of Linux proc and sys files to report the CPU name, core count, cpu0
 * frequency limits and total memory. Only readerFirstLine is static, and it returns null when the
 * file can't be opened or read. Most callers turn that null into null or 0 rather than throwing.
 */
package com.renteria.unit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 系统文件辅助类
 */
public class SysFileHelper {
	private static final String TAG = SysFileHelper.class.getSimpleName();

	static public String readerFirstLine(String path)
	{
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(path);
			br = new BufferedReader(fr);
			// Returns null for an empty file, as BufferedReader does at end of stream.
			return br.readLine();
		} catch (FileNotFoundException e) {
			L.e(TAG, e);
		} catch (IOException e) {
			L.e(TAG, e);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					L.e(TAG, e);
				}
			}
			
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					L.e(TAG, e);
				}
			}
		}
		return null;
	}

	public String getCpuName()
	{
		String tmp = readerFirstLine("/proc/cpuinfo");
		if(tmp == null) {
			return null;
		}
		// A limit of 2 splits only at the first colon and its following whitespace, so
		// "Processor\t: ARMv7 rev 3" yields "ARMv7 rev 3", and any later colons stay in the value.
		return tmp.split(":\\s+",2)[1];
	}

	public int getCpuCount()
	{
		File dir = new File("/sys/devices/system/cpu/");
		// Matches cpu0, cpu1, ... with any number of digits.
		File[] files = dir.listFiles(new CpuFilter());
		return files.length;
	}

	public int getMaxCpuFreq()
	{
		String path = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
		String text = readerFirstLine(path);
		if(text == null) return 0;

		// The kernel reports this value in kHz.
		return Integer.parseInt(text.trim());
	}

	public int getMinCpuFreq()
	{
		String path = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
		String text = readerFirstLine(path);
		if(text == null) return 0;

		return Integer.parseInt(text.trim());
	}

	public long getRunTotalMem()
	{
		String str = "/proc/meminfo";
		String tmp = readerFirstLine(str);
		if(tmp != null) {
			// The first meminfo line looks like "MemTotal:  2048000 kB", so index 1 is the number
			// in kB; multiplying by 1024L gives bytes as a long, avoiding int overflow.
			int total = Integer.valueOf(tmp.split("\\s+")[1]);
			return total * 1024L; //单位为字节byte
		} else {
			return 0;
		}
	}

	private class CpuFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// Entries such as cpufreq and cpuidle in the same folder fail this pattern and are not
			// counted.
			if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
				return true;
			}
			return false;
		}
	}
}
