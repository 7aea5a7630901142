package com.jalrorel.sdk;

class EmptyHolder {}
