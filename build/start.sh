#!/usr/bin/env bash
# The README's start command: builds the app, then runs it in Robolectric through the launcher,
# which starts the stand-in API server and points the app at it. Type commands on standard input.
set -eu
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" gr.cytaza.lockers.Launcher
