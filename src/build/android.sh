#!/bin/bash
# What Maven can't do for an Android project: unpacks the AARs that maven-dependency-plugin copied
# to target/aar (classes into target/classes), makes R and target/resources.apk with Debian's
# aapt, and builds the native library's stand-in (stubs/native) into target/lib.
# Argument: the JDK's home, for jni.h.
set -e
jdk=$1
cd target
mkdir -p classes generated-sources/r lib
res=
packages=
for aar in aar/*.aar
do
	dir=${aar%.aar}
	rm -rf "$dir"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]
	then
		unzip -qo "$dir/classes.jar" -d classes
	fi
	if [ -d "$dir/res" ]
	then
		# aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>
		find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res="$res -S $dir/res"
	fi
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay \
	-M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "${packages#:}" -J generated-sources/r -F resources.apk
gcc -shared -fPIC -Wall -I"$jdk/include" -I"$jdk/include/linux" \
	-o lib/libnative.so ../stubs/native/native.c
