#!/bin/bash
# Compiles the Android resources with Debian's aapt: R for the app, the SDK packages and every library,
# the resources apk, BuildConfig from pom properties, and the test_config.properties Robolectric reads.
# Arguments: <app target dir> <android-libs target dir> <application id> <flavour> <framework-res.apk>
set -euo pipefail
target=$1 libs=$2 appid=$3 flavor=$4 framework=$5
root=$(cd "$(dirname "$0")/.." && pwd)
gen="$target/generated-sources/aapt"
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
res=(-S "$root/src/main/res")
packages=at.privatra.sdk.ui:at.privatra.sdk.token:at.privatra.sdk.bluetooth
for dir in "$libs"/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"
# android:lStar (API 31) is dropped from the AARs' res, but androidx.core reads its styleable index:
# it reads the app-namespace lStar's instead.
grep -rl 'int ColorStateListItem_lStar' "$gen" | xargs -r sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/'
mkdir -p "$gen/dk/oblarel/venue"
cat > "$gen/dk/oblarel/venue/BuildConfig.java" <<JAVA
package dk.oblarel.venue;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$appid";
    public static final String FLAVOR = "$flavor";
}
JAVA
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=dk.oblarel.venue
PROPS
