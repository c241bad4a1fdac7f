#!/bin/sh
CP=.
java -cp "$CP" com.acme.App
