#!/bin/bash
# Unpacks and configures the real WildFly 25.0.1.Final from Maven Central into target/ once.
# No arguments: runs it in the foreground. A command as arguments: starts it in the background,
# runs the command against it, shuts it down and exits with the command's status.
set -e
cd "$(dirname "$0")"
W=target/wildfly-25.0.1.Final
if [ ! -d $W ]; then
    mvn -q dependency:unpack -Dartifact=org.wildfly:wildfly-dist:25.0.1.Final:zip -DoutputDirectory=target -Dmdep.overWriteReleases=true
    $W/bin/add-user.sh -a -u jmsuser -p jmsPassword1 -g guest -s
    $W/bin/jboss-cli.sh --file=configure-jms.cli
fi
if [ $# = 0 ]; then
    exec $W/bin/standalone.sh -c standalone-full.xml
fi
$W/bin/standalone.sh -c standalone-full.xml > target/wildfly.log 2>&1 &
for i in $(seq 120); do
    grep -q WFLYSRV0025 target/wildfly.log && break
    sleep 1
done
grep -q WFLYSRV0025 target/wildfly.log || { echo "WildFly did not start; see target/wildfly.log"; exit 1; }
set +e
"$@"
status=$?
$W/bin/jboss-cli.sh -c :shutdown > /dev/null
exit $status
