package com.rentedex.cmp.downloadManagement.pm.communicate.common.domain;

parcelable PMMessage;
