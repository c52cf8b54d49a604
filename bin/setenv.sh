# Sourced by the start scripts, which lie one folder below the install directory.
# Sets UCA_EBC_HOME (the install directory), UCA_EBC_ROOT (the root directory: the install
# directory, or instances/NAME under it when the command line starts with "-i NAME") and
# UCA_EBC_CP (the class path: the root's conf/, then the install's, then the build).
UCA_EBC_HOME=$(cd "$(dirname "$0")/.." && pwd)
UCA_EBC_ROOT=$UCA_EBC_HOME
if [ "$1" = "-i" ] && [ -n "$2" ]; then
  UCA_EBC_ROOT=$UCA_EBC_HOME/instances/$2
fi
UCA_EBC_CP="$UCA_EBC_ROOT/conf:$UCA_EBC_HOME/conf:$UCA_EBC_HOME/target/classes:$UCA_EBC_HOME/target/lib/*"
