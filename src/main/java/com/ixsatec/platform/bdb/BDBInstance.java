package com.ixsatec.platform.bdb;

public class BDBInstance {
}
