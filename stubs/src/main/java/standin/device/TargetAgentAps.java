/*
 * Stand-in for the device's adaptive partitioning scheduler, as its "apsinfo" target-agent service
 * reports it (the scheduler itself is not rebuilt). It keeps the partitions and critical threads
 * that clients create and mark; it schedules nothing, so every window is idle time and no partition
 * goes bankrupt. Each request is one line; the answer is "SUCCESS" or "ERROR <text>" for changes,
 * and key=value lines closed by "--END--" (one block a partition) for the queries:
 *   aps | parts | ostats | pstats | thread <pid> <tid> | bankruptcy ("None")
 *   create <name> <percent> <critical ms> <parent id> | markcrit <pid> <tid> | clearcrit <pid> <tid>
 */
package standin.device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TargetAgentAps {

    private static final long CYCLES_PER_MS = 1_000_000;
    private static final long WINDOW_CYCLES = 100 * CYCLES_PER_MS;
    private static final String END = "--END--";

    private static final class Partition {
        final int id;
        final String name;
        final int parent;
        int percent;
        final long criticalMs;

        Partition(int id, String name, int parent, int percent, long criticalMs) {
            this.id = id;
            this.name = name;
            this.parent = parent;
            this.percent = percent;
            this.criticalMs = criticalMs;
        }
    }

    private final List<Partition> partitions = new ArrayList<>();
    private final Set<String> criticalThreads = new HashSet<>();

    TargetAgentAps() {
        partitions.add(new Partition(0, "System", 0, 100, 0));
    }

    synchronized String answer(String line) {
        String[] w = line.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        try {
            switch (w[0]) {
                case "aps" -> lines(out, "cycles.per.ms=" + CYCLES_PER_MS, "windowsize.cycles=" + WINDOW_CYCLES,
                        "windowsize2.cycles=" + 10 * WINDOW_CYCLES, "windowsize3.cycles=" + 100 * WINDOW_CYCLES,
                        "security.flags=0", "bankruptcy.policy=0", "number.of.partitions=" + partitions.size(), END);
                case "parts" -> {
                    for (Partition p : partitions) {
                        lines(out, "budget.cycles=" + WINDOW_CYCLES * p.percent / 100,
                                "critical.budget.cycles=" + p.criticalMs * CYCLES_PER_MS, "partition.name=" + p.name,
                                "parent.id=" + p.parent, "budget.percent=" + p.percent, "notify.pid=0", "notify.tid=0",
                                "pinfo.flags=0", "pid.at.last.bankruptcy=0", "tid.at.last.bankruptcy=0", "id=" + p.id, END);
                    }
                }
                case "ostats" -> lines(out, "idle.cycles=" + WINDOW_CYCLES, "idle.cycles.w2=" + 10 * WINDOW_CYCLES,
                        "idle.cycles.w3=" + 100 * WINDOW_CYCLES, "id.at.last.bankruptcy=0", "pid.at.last.bankruptcy=0",
                        "tid.at.last.bankruptcy=0", END);
                case "pstats" -> {
                    for (Partition p : partitions) {
                        lines(out, "run.time.cycles=0", "critical.time.cycles=0", "run.time.cycles.w2=0",
                                "critical.time.cycles.w2=0", "run.time.cycles.w3=0", "critical.time.cycles.w3=0",
                                "stats.flags=0", "id=" + p.id, END);
                    }
                }
                case "thread" -> lines(out, "pid=" + Integer.parseInt(w[1]), "tid=" + Integer.parseInt(w[2]),
                        "flags=" + (criticalThreads.contains(Integer.parseInt(w[1]) + "/" + Integer.parseInt(w[2])) ? "0x1" : "0x0"), END);
                case "bankruptcy" -> lines(out, "None");
                case "create" -> lines(out, create(w[1], Integer.parseInt(w[2]), Long.parseLong(w[3]), Integer.parseInt(w[4])));
                case "markcrit" -> {
                    criticalThreads.add(Integer.parseInt(w[1]) + "/" + Integer.parseInt(w[2]));
                    lines(out, "SUCCESS");
                }
                case "clearcrit" -> {
                    criticalThreads.remove(Integer.parseInt(w[1]) + "/" + Integer.parseInt(w[2]));
                    lines(out, "SUCCESS");
                }
                default -> lines(out, "ERROR unknown command " + w[0]);
            }
        } catch (RuntimeException e) {
            out.setLength(0);
            lines(out, "ERROR bad arguments: " + line);
        }
        return out.substring(0, out.length() - 1);
    }

    /** A new partition takes its budget from its parent's. */
    private String create(String name, int percent, long criticalMs, int parentId) {
        Partition parent = partitions.stream().filter(p -> p.id == parentId).findFirst().orElse(null);
        if (parent == null) {
            return "ERROR no partition " + parentId;
        }
        if (partitions.stream().anyMatch(p -> p.name.equals(name))) {
            return "ERROR partition " + name + " exists";
        }
        if (percent < 0 || percent > parent.percent || criticalMs < 0) {
            return "ERROR budget exceeds the " + parent.percent + "% of " + parent.name;
        }
        parent.percent -= percent;
        partitions.add(new Partition(partitions.size(), name, parentId, percent, criticalMs));
        return "SUCCESS";
    }

    private static void lines(StringBuilder out, String... lines) {
        for (String l : lines) {
            out.append(l).append('\n');
        }
    }
}
