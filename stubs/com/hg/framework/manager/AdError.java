package com.hg.framework.manager;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: the error an ad
 * request fails with. Here every request fails for want of an ad.
 */
public class AdError {
}
