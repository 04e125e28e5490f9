/*
 * Carries a snapshot of one animal pen from server to client: its settings, its size, its animal
 * types and its animal-farmer roster. handle then passes the snapshot to
 * ClientAnimalPenManagementHandler. encode and decode walk the scalar fields in one fixed order,
 * followed by two counted lists. A field added to the record must be written and read at the same
 * position, or every later value shifts. Strings use 64 as the length bound on both sides.
 */
package com.nortavex.network;

import com.nortavex.client.ClientAnimalPenManagementHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AnimalPenManagementDataPacket(
    boolean exists,
    int areaId,
    String areaName,
    String selectedAnimalId,
    int maxAnimals,
    boolean breed,
    boolean slaughter,
    boolean product,
    boolean hideFrame,
    int length,
    int width,
    int height,
    boolean allAnimalFarmers,
    List<AnimalPenManagementDataPacket.AnimalEntry> animals,
    List<AnimalPenManagementDataPacket.AnimalFarmerEntry> animalFarmers
) {
    /**
     * Upper bound on animal entries; encode drops any extra list elements without notice.
     */
    public static final int MAX_TYPES = 16;
    /**
     * Upper bound on animal-farmer entries, trimmed the same way as the animal list.
     */
    public static final int MAX_WORKERS = 64;

    public record AnimalEntry(String id, String displayName, String productLabel) {}

    public record AnimalFarmerEntry(UUID uuid, String displayName, boolean assigned) {}

    public static void encode(AnimalPenManagementDataPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.exists());
        buf.m_130130_(msg.areaId());
        // A null area name or selected animal id is written as an empty string, so decode never
        // produces null for these two fields.
        buf.m_130072_(msg.areaName() == null ? "" : msg.areaName(), 64);
        buf.m_130072_(msg.selectedAnimalId() == null ? "" : msg.selectedAnimalId(), 64);
        buf.m_130130_(msg.maxAnimals());
        buf.writeBoolean(msg.breed());
        buf.writeBoolean(msg.slaughter());
        buf.writeBoolean(msg.product());
        buf.writeBoolean(msg.hideFrame());
        buf.m_130130_(msg.length());
        buf.m_130130_(msg.width());
        buf.m_130130_(msg.height());
        buf.writeBoolean(msg.allAnimalFarmers());

        // Only the first MAX_TYPES animals are sent. A list of 20 writes a count of 16 and then
        // entries 0 to 15.
        int animalCount = Math.min(MAX_TYPES, msg.animals().size());
        buf.m_130130_(animalCount);
        for (int i = 0; i < animalCount; i++) {
            AnimalEntry entry = msg.animals().get(i);
            buf.m_130072_(entry.id(), 64);
            buf.m_130072_(entry.displayName(), 64);
            buf.m_130072_(entry.productLabel(), 64);
        }

        // The worker count is capped at MAX_WORKERS in the same way, and each entry is written as
        // a UUID, a name and the assigned flag, in that order.
        int workerCount = Math.min(MAX_WORKERS, msg.animalFarmers().size());
        buf.m_130130_(workerCount);
        for (int i = 0; i < workerCount; i++) {
            AnimalFarmerEntry entry = msg.animalFarmers().get(i);
            buf.m_130077_(entry.uuid());
            buf.m_130072_(entry.displayName(), 64);
            buf.writeBoolean(entry.assigned());
        }
    }

    /**
     * Reads the fields in exactly the order encode writes them; any mismatch shifts every later
     * value.
     */
    public static AnimalPenManagementDataPacket decode(FriendlyByteBuf buf) {
        boolean exists = buf.readBoolean();
        int areaId = buf.m_130242_();
        String areaName = buf.m_130136_(64);
        String selectedAnimalId = buf.m_130136_(64);
        int maxAnimals = buf.m_130242_();
        boolean breed = buf.readBoolean();
        boolean slaughter = buf.readBoolean();
        boolean product = buf.readBoolean();
        boolean hideFrame = buf.readBoolean();
        int length = buf.m_130242_();
        int width = buf.m_130242_();
        int height = buf.m_130242_();
        boolean allAnimalFarmers = buf.readBoolean();

        // The received count is clamped into 0..MAX_TYPES before the list is allocated. A negative
        // count gives an empty list, and a count of 1000 still leads to at most 16 entry reads.
        int animalCount = Math.max(0, Math.min(MAX_TYPES, buf.m_130242_()));
        List<AnimalEntry> animals = new ArrayList<>(animalCount);
        for (int i = 0; i < animalCount; i++) {
            animals.add(new AnimalEntry(buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(64)));
        }

        // Same clamp for farmers, into 0..MAX_WORKERS, matching the UUID, name and flag order
        // written by encode.
        int workerCount = Math.max(0, Math.min(MAX_WORKERS, buf.m_130242_()));
        List<AnimalFarmerEntry> animalFarmers = new ArrayList<>(workerCount);
        for (int i = 0; i < workerCount; i++) {
            animalFarmers.add(new AnimalFarmerEntry(buf.m_130259_(), buf.m_130136_(64), buf.readBoolean()));
        }

        // The lists are wrapped with List.copyOf, so the decoded record holds lists that cannot be
        // modified.
        return new AnimalPenManagementDataPacket(
            exists,
            areaId,
            areaName,
            selectedAnimalId,
            maxAnimals,
            breed,
            slaughter,
            product,
            hideFrame,
            length,
            width,
            height,
            allAnimalFarmers,
            List.copyOf(animals),
            List.copyOf(animalFarmers)
        );
    }

    public static void handle(AnimalPenManagementDataPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor runs the inner supplier only on the client dist, so the client handler
        // class is reached only there.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientAnimalPenManagementHandler.handle(msg)
        ));
        ctx.setPacketHandled(true);
    }
}
