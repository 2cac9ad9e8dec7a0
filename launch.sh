#!/usr/bin/env bash
# Starts the app on a phone played by Robolectric; commands come from standard input (README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
	-cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/cp.txt)" com.obvatia.Launcher
