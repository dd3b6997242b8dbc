-- Backend stand-in: seed data of the door requests (DoorHandler), loaded after seed.sql.
-- A door's state: bit 0x04 online, bit 0x01 open; every door starts online and closed.
ALTER TABLE LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.NameObject ADD COLUMN nState INT DEFAULT 4 NOT NULL;

-- A renter's phone rights per door, set by the landlord (MAX 0x59, read by 0x5A): nAttribute bit
-- 0x01 disables the renter's phone at that door. A door without a row is open to the renter.
CREATE TABLE LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.RenterDoorPower (
    strPhoneNumber VARCHAR(20) NOT NULL,
    nDeviceID INT NOT NULL,
    nAttribute INT NOT NULL,
    PRIMARY KEY (strPhoneNumber, nDeviceID)
);
