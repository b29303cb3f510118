#!/usr/bin/env bash
# Builds the MIDlet jar and opens it in MicroEmulator's window.
#   ./start.sh [FIXES]   with the GPS stand-in reading FIXES (stubs/fixes.txt when none is named)
#                        and the service stand-in as the MIDlet's HTTP proxy
#   ./start.sh --no-gps  as a handset without JSR-179
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath
classpath=$(cat target/classpath)
if [ "$1" = --no-gps ]
then
	exec java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -cp "$classpath" \
		org.microemu.app.Main target/j2methepostcode.jar
fi
rm -f target/service.log
java -cp target/test-classes service.PostcodeService 0 > >(tee target/service.log) &
trap "kill $!" EXIT
until port=$(sed -n 's/^Listening on port //p' target/service.log 2>/dev/null) && [ -n "$port" ]
do
	sleep 0.2
done
java -Dlocation.fixes="${1:-stubs/fixes.txt}" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
	-cp "$classpath:target/test-classes" org.microemu.app.Main target/j2methepostcode.jar
