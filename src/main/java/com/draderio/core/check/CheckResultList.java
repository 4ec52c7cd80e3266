package com.draderio.core.check;

import java.util.ArrayList;

/**
 * The rules of one check run, with their results.
 */
public class CheckResultList extends ArrayList<CheckRule> {
}
