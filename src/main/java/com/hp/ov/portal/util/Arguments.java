package com.hp.ov.portal.util;

import java.util.ArrayList;

/**
 * Command-line parser of the portal's tools. Options are single letters after a '-'
 * ("-v", or several at once, "-vl"); an option that takes a value reads it from the rest of
 * its token or from the next one ("-dpath", "-d path"). Every other token is a file argument.
 */
public class Arguments {
	private String[] usage = new String[0];
	private ArrayList options = new ArrayList();
	private ArrayList values = new ArrayList();
	private ArrayList files = new ArrayList();
	private int nextOption = 0;
	private int nextFile = 0;
	private String parameter = null;

	public void setUsage(String[] usage) {
		this.usage = usage;
	}

	public void printUsage() {
		for (int i = 0; i < usage.length; i++)
			System.out.println(usage[i]);
	}

	/**
	 * @param args the command line
	 * @param optionsTakingAValue the option letters that are followed by a value
	 * @throws IllegalArgumentException when such an option has no value
	 */
	public void parseArgumentTokens(String[] args, char[] optionsTakingAValue) {
		String takingAValue = new String(optionsTakingAValue);
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (!arg.startsWith("-") || arg.length() < 2) {
				files.add(arg);
				continue;
			}
			for (int j = 1; j < arg.length(); j++) {
				char c = arg.charAt(j);
				options.add(new Integer(c));
				if (takingAValue.indexOf(c) < 0) {
					values.add(null);
				} else if (j + 1 < arg.length()) {
					values.add(arg.substring(j + 1));
					break;
				} else if (i + 1 < args.length) {
					values.add(args[++i]);
				} else {
					throw new IllegalArgumentException("option -" + c + " needs a value");
				}
			}
		}
	}

	/**
	 * @return the next option letter, -1 after the last one
	 */
	public int getArguments() {
		if (nextOption >= options.size())
			return -1;
		parameter = (String)values.get(nextOption);
		return ((Integer)options.get(nextOption++)).intValue();
	}

	/**
	 * @return the value of the option that getArguments returned last
	 */
	public String getStringParameter() {
		return parameter;
	}

	/**
	 * @return the next argument that is no option, null after the last one
	 */
	public String getlistFiles() {
		if (nextFile >= files.size())
			return null;
		return (String)files.get(nextFile++);
	}
}
