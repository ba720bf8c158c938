package com.welnemex.bluetooth;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class InternalChromaDeviceMessage {
    private InternalChromaDeviceMessage() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface ChromaDeviceOrBuilder extends MessageLiteOrBuilder {
        ChromaDevice.ChromaCalibration getCalibrations(int index);

        int getCalibrationsCount();

        List<ChromaDevice.ChromaCalibration> getCalibrationsList();

        String getChromaModel();

        ByteString getChromaModelBytes();

        String getSerial();

        ByteString getSerialBytes();

        int getUpdatedAt();

        boolean hasChromaModel();

        boolean hasSerial();

        boolean hasUpdatedAt();
    }

    public static final class ChromaDevice extends GeneratedMessageLite<ChromaDevice, ChromaDevice.Builder>
            implements ChromaDeviceOrBuilder {
        public static final int CALIBRATIONS_FIELD_NUMBER = 5;
        public static final int CHROMA_MODEL_FIELD_NUMBER = 2;
        private static final ChromaDevice DEFAULT_INSTANCE;
        private static volatile Parser<ChromaDevice> PARSER = null;
        public static final int SERIAL_FIELD_NUMBER = 1;
        public static final int UPDATED_AT_FIELD_NUMBER = 3;
        private int bitField0_;
        private String serial_ = "";
        private String chromaModel_ = "";
        private int updatedAt_;
        private Internal.ProtobufList<ChromaCalibration> calibrations_ = emptyProtobufList();

        static {
            ChromaDevice chromaDevice = new ChromaDevice();
            DEFAULT_INSTANCE = chromaDevice;
            registerDefaultInstance(ChromaDevice.class, chromaDevice);
        }

        private ChromaDevice() {
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public boolean hasSerial() {
            return (this.bitField0_ & 1) != 0;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public String getSerial() {
            return this.serial_;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public ByteString getSerialBytes() {
            return ByteString.copyFromUtf8(this.serial_);
        }

        private void setSerial(String value) {
            value.getClass();
            this.bitField0_ |= 1;
            this.serial_ = value;
        }

        private void clearSerial() {
            this.bitField0_ &= -2;
            this.serial_ = getDefaultInstance().getSerial();
        }

        private void setSerialBytes(ByteString value) {
            this.serial_ = value.toStringUtf8();
            this.bitField0_ |= 1;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public boolean hasChromaModel() {
            return (this.bitField0_ & 2) != 0;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public String getChromaModel() {
            return this.chromaModel_;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public ByteString getChromaModelBytes() {
            return ByteString.copyFromUtf8(this.chromaModel_);
        }

        private void setChromaModel(String value) {
            value.getClass();
            this.bitField0_ |= 2;
            this.chromaModel_ = value;
        }

        private void clearChromaModel() {
            this.bitField0_ &= -3;
            this.chromaModel_ = getDefaultInstance().getChromaModel();
        }

        private void setChromaModelBytes(ByteString value) {
            this.chromaModel_ = value.toStringUtf8();
            this.bitField0_ |= 2;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public boolean hasUpdatedAt() {
            return (this.bitField0_ & 4) != 0;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public int getUpdatedAt() {
            return this.updatedAt_;
        }

        private void setUpdatedAt(int value) {
            this.bitField0_ |= 4;
            this.updatedAt_ = value;
        }

        private void clearUpdatedAt() {
            this.bitField0_ &= -5;
            this.updatedAt_ = 0;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public List<ChromaCalibration> getCalibrationsList() {
            return this.calibrations_;
        }

        public List<? extends ChromaCalibrationOrBuilder> getCalibrationsOrBuilderList() {
            return this.calibrations_;
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public int getCalibrationsCount() {
            return this.calibrations_.size();
        }

        @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
        public ChromaCalibration getCalibrations(int index) {
            return this.calibrations_.get(index);
        }

        public ChromaCalibrationOrBuilder getCalibrationsOrBuilder(int index) {
            return this.calibrations_.get(index);
        }

        private void ensureCalibrationsIsMutable() {
            Internal.ProtobufList<ChromaCalibration> tmp = this.calibrations_;
            if (!tmp.isModifiable()) {
                this.calibrations_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setCalibrations(int index, ChromaCalibration value) {
            value.getClass();
            ensureCalibrationsIsMutable();
            this.calibrations_.set(index, value);
        }

        private void addCalibrations(ChromaCalibration value) {
            value.getClass();
            ensureCalibrationsIsMutable();
            this.calibrations_.add(value);
        }

        private void addCalibrations(int index, ChromaCalibration value) {
            value.getClass();
            ensureCalibrationsIsMutable();
            this.calibrations_.add(index, value);
        }

        private void addAllCalibrations(Iterable<? extends ChromaCalibration> values) {
            ensureCalibrationsIsMutable();
            AbstractMessageLite.addAll(values, this.calibrations_);
        }

        private void clearCalibrations() {
            this.calibrations_ = emptyProtobufList();
        }

        private void removeCalibrations(int index) {
            ensureCalibrationsIsMutable();
            this.calibrations_.remove(index);
        }

        public static ChromaDevice parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ChromaDevice parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ChromaDevice parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ChromaDevice parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ChromaDevice parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ChromaDevice parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ChromaDevice parseFrom(InputStream input) throws IOException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, input);
        }

        public static ChromaDevice parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ChromaDevice parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ChromaDevice parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ChromaDevice parseFrom(CodedInputStream input) throws IOException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, input);
        }

        public static ChromaDevice parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ChromaDevice) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ChromaDevice prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ChromaDevice();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\u0000\u0001\u0001\u0005\u0004\u0000\u0001\u0000\u0001\u1008\u0000\u0002\u1008\u0001\u0003\u1004\u0002\u0005\u001b", new Object[]{"bitField0_", "serial_", "chromaModel_", "updatedAt_", "calibrations_", ChromaCalibration.class});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<ChromaDevice> parser = PARSER;
                    if (parser == null) {
                        synchronized (ChromaDevice.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static ChromaDevice getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ChromaDevice> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<ChromaDevice, Builder> implements ChromaDeviceOrBuilder {
            private Builder() {
                super(ChromaDevice.DEFAULT_INSTANCE);
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public boolean hasSerial() {
                return ((ChromaDevice) this.instance).hasSerial();
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public String getSerial() {
                return ((ChromaDevice) this.instance).getSerial();
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public ByteString getSerialBytes() {
                return ((ChromaDevice) this.instance).getSerialBytes();
            }

            public Builder setSerial(String value) {
                copyOnWrite();
                ((ChromaDevice) this.instance).setSerial(value);
                return this;
            }

            public Builder clearSerial() {
                copyOnWrite();
                ((ChromaDevice) this.instance).clearSerial();
                return this;
            }

            public Builder setSerialBytes(ByteString value) {
                copyOnWrite();
                ((ChromaDevice) this.instance).setSerialBytes(value);
                return this;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public boolean hasChromaModel() {
                return ((ChromaDevice) this.instance).hasChromaModel();
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public String getChromaModel() {
                return ((ChromaDevice) this.instance).getChromaModel();
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public ByteString getChromaModelBytes() {
                return ((ChromaDevice) this.instance).getChromaModelBytes();
            }

            public Builder setChromaModel(String value) {
                copyOnWrite();
                ((ChromaDevice) this.instance).setChromaModel(value);
                return this;
            }

            public Builder clearChromaModel() {
                copyOnWrite();
                ((ChromaDevice) this.instance).clearChromaModel();
                return this;
            }

            public Builder setChromaModelBytes(ByteString value) {
                copyOnWrite();
                ((ChromaDevice) this.instance).setChromaModelBytes(value);
                return this;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public boolean hasUpdatedAt() {
                return ((ChromaDevice) this.instance).hasUpdatedAt();
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public int getUpdatedAt() {
                return ((ChromaDevice) this.instance).getUpdatedAt();
            }

            public Builder setUpdatedAt(int value) {
                copyOnWrite();
                ((ChromaDevice) this.instance).setUpdatedAt(value);
                return this;
            }

            public Builder clearUpdatedAt() {
                copyOnWrite();
                ((ChromaDevice) this.instance).clearUpdatedAt();
                return this;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public List<ChromaCalibration> getCalibrationsList() {
                return Collections.unmodifiableList(((ChromaDevice) this.instance).getCalibrationsList());
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public int getCalibrationsCount() {
                return ((ChromaDevice) this.instance).getCalibrationsCount();
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder
            public ChromaCalibration getCalibrations(int index) {
                return ((ChromaDevice) this.instance).getCalibrations(index);
            }

            public Builder setCalibrations(int index, ChromaCalibration value) {
                copyOnWrite();
                ((ChromaDevice) this.instance).setCalibrations(index, value);
                return this;
            }

            public Builder setCalibrations(int index, ChromaCalibration.Builder builderForValue) {
                copyOnWrite();
                ((ChromaDevice) this.instance).setCalibrations(index, builderForValue.build());
                return this;
            }

            public Builder addCalibrations(ChromaCalibration value) {
                copyOnWrite();
                ((ChromaDevice) this.instance).addCalibrations(value);
                return this;
            }

            public Builder addCalibrations(int index, ChromaCalibration value) {
                copyOnWrite();
                ((ChromaDevice) this.instance).addCalibrations(index, value);
                return this;
            }

            public Builder addCalibrations(ChromaCalibration.Builder builderForValue) {
                copyOnWrite();
                ((ChromaDevice) this.instance).addCalibrations(builderForValue.build());
                return this;
            }

            public Builder addCalibrations(int index, ChromaCalibration.Builder builderForValue) {
                copyOnWrite();
                ((ChromaDevice) this.instance).addCalibrations(index, builderForValue.build());
                return this;
            }

            public Builder addAllCalibrations(Iterable<? extends ChromaCalibration> values) {
                copyOnWrite();
                ((ChromaDevice) this.instance).addAllCalibrations(values);
                return this;
            }

            public Builder clearCalibrations() {
                copyOnWrite();
                ((ChromaDevice) this.instance).clearCalibrations();
                return this;
            }

            public Builder removeCalibrations(int index) {
                copyOnWrite();
                ((ChromaDevice) this.instance).removeCalibrations(index);
                return this;
            }
        }

        public interface ChromaCalibrationOrBuilder extends MessageLiteOrBuilder {
            ChromaBatch getBatch();

            String getCalColorSetName();

            ByteString getCalColorSetNameBytes();

            String getCalColorSetReferenceDataJson();

            ByteString getCalColorSetReferenceDataJsonBytes();

            String getDataJson();

            ByteString getDataJsonBytes();

            int getPriority();

            boolean hasBatch();

            boolean hasCalColorSetName();

            boolean hasCalColorSetReferenceDataJson();

            boolean hasDataJson();

            boolean hasPriority();
        }

        public static final class ChromaCalibration extends GeneratedMessageLite<ChromaCalibration, ChromaCalibration.Builder> implements ChromaCalibrationOrBuilder {
            public static final int BATCH_FIELD_NUMBER = 5;
            public static final int CAL_COLOR_SET_NAME_FIELD_NUMBER = 3;
            public static final int CAL_COLOR_SET_REFERENCE_DATA_JSON_FIELD_NUMBER = 4;
            public static final int DATA_JSON_FIELD_NUMBER = 1;
            private static final ChromaCalibration DEFAULT_INSTANCE;
            private static volatile Parser<ChromaCalibration> PARSER = null;
            public static final int PRIORITY_FIELD_NUMBER = 2;
            private ChromaBatch batch_;
            private int bitField0_;
            private int priority_;
            private String dataJson_ = "";
            private String calColorSetName_ = "";
            private String calColorSetReferenceDataJson_ = "";

            static {
                ChromaCalibration chromaCalibration = new ChromaCalibration();
                DEFAULT_INSTANCE = chromaCalibration;
                registerDefaultInstance(ChromaCalibration.class, chromaCalibration);
            }

            private ChromaCalibration() {
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public boolean hasDataJson() {
                return (this.bitField0_ & 1) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public String getDataJson() {
                return this.dataJson_;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public ByteString getDataJsonBytes() {
                return ByteString.copyFromUtf8(this.dataJson_);
            }

            private void setDataJson(String value) {
                value.getClass();
                this.bitField0_ |= 1;
                this.dataJson_ = value;
            }

            private void clearDataJson() {
                this.bitField0_ &= -2;
                this.dataJson_ = getDefaultInstance().getDataJson();
            }

            private void setDataJsonBytes(ByteString value) {
                this.dataJson_ = value.toStringUtf8();
                this.bitField0_ |= 1;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public boolean hasPriority() {
                return (this.bitField0_ & 2) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public int getPriority() {
                return this.priority_;
            }

            private void setPriority(int value) {
                this.bitField0_ |= 2;
                this.priority_ = value;
            }

            private void clearPriority() {
                this.bitField0_ &= -3;
                this.priority_ = 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public boolean hasCalColorSetName() {
                return (this.bitField0_ & 4) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public String getCalColorSetName() {
                return this.calColorSetName_;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public ByteString getCalColorSetNameBytes() {
                return ByteString.copyFromUtf8(this.calColorSetName_);
            }

            private void setCalColorSetName(String value) {
                value.getClass();
                this.bitField0_ |= 4;
                this.calColorSetName_ = value;
            }

            private void clearCalColorSetName() {
                this.bitField0_ &= -5;
                this.calColorSetName_ = getDefaultInstance().getCalColorSetName();
            }

            private void setCalColorSetNameBytes(ByteString value) {
                this.calColorSetName_ = value.toStringUtf8();
                this.bitField0_ |= 4;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public boolean hasCalColorSetReferenceDataJson() {
                return (this.bitField0_ & 8) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public String getCalColorSetReferenceDataJson() {
                return this.calColorSetReferenceDataJson_;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public ByteString getCalColorSetReferenceDataJsonBytes() {
                return ByteString.copyFromUtf8(this.calColorSetReferenceDataJson_);
            }

            private void setCalColorSetReferenceDataJson(String value) {
                value.getClass();
                this.bitField0_ |= 8;
                this.calColorSetReferenceDataJson_ = value;
            }

            private void clearCalColorSetReferenceDataJson() {
                this.bitField0_ &= -9;
                this.calColorSetReferenceDataJson_ = getDefaultInstance().getCalColorSetReferenceDataJson();
            }

            private void setCalColorSetReferenceDataJsonBytes(ByteString value) {
                this.calColorSetReferenceDataJson_ = value.toStringUtf8();
                this.bitField0_ |= 8;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public boolean hasBatch() {
                return (this.bitField0_ & 16) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
            public ChromaBatch getBatch() {
                ChromaBatch chromaBatch = this.batch_;
                return chromaBatch == null ? ChromaBatch.getDefaultInstance() : chromaBatch;
            }

            private void setBatch(ChromaBatch value) {
                value.getClass();
                this.batch_ = value;
                this.bitField0_ |= 16;
            }

            private void mergeBatch(ChromaBatch value) {
                value.getClass();
                ChromaBatch chromaBatch = this.batch_;
                if (chromaBatch == null || chromaBatch == ChromaBatch.getDefaultInstance()) {
                    this.batch_ = value;
                } else {
                    this.batch_ = ChromaBatch.newBuilder(this.batch_).mergeFrom(value).buildPartial();
                }
                this.bitField0_ |= 16;
            }

            private void clearBatch() {
                this.batch_ = null;
                this.bitField0_ &= -17;
            }

            public static ChromaCalibration parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static ChromaCalibration parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static ChromaCalibration parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static ChromaCalibration parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static ChromaCalibration parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static ChromaCalibration parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static ChromaCalibration parseFrom(InputStream input) throws IOException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, input);
            }

            public static ChromaCalibration parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static ChromaCalibration parseDelimitedFrom(InputStream input) throws IOException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }

            public static ChromaCalibration parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static ChromaCalibration parseFrom(CodedInputStream input) throws IOException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, input);
            }

            public static ChromaCalibration parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (ChromaCalibration) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static Builder newBuilder() {
                return DEFAULT_INSTANCE.createBuilder();
            }

            public static Builder newBuilder(ChromaCalibration prototype) {
                return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
            }

            @Override // com.google.protobuf.GeneratedMessageLite
            protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE:
                        return new ChromaCalibration();
                    case NEW_BUILDER:
                        return new Builder();
                    case BUILD_MESSAGE_INFO:
                        return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0005\u0000\u0001\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u1008\u0000\u0002\u1004\u0001\u0003\u1008\u0002\u0004\u1008\u0003\u0005\u1009\u0004", new Object[]{"bitField0_", "dataJson_", "priority_", "calColorSetName_", "calColorSetReferenceDataJson_", "batch_"});
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER:
                        Parser<ChromaCalibration> parser = PARSER;
                        if (parser == null) {
                            synchronized (ChromaCalibration.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    case GET_MEMOIZED_IS_INITIALIZED:
                        return (byte) 1;
                    case SET_MEMOIZED_IS_INITIALIZED:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            public static ChromaCalibration getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            public static Parser<ChromaCalibration> parser() {
                return DEFAULT_INSTANCE.getParserForType();
            }

            public static final class Builder extends GeneratedMessageLite.Builder<ChromaCalibration, Builder> implements ChromaCalibrationOrBuilder {
                private Builder() {
                    super(ChromaCalibration.DEFAULT_INSTANCE);
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public boolean hasDataJson() {
                    return ((ChromaCalibration) this.instance).hasDataJson();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public String getDataJson() {
                    return ((ChromaCalibration) this.instance).getDataJson();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public ByteString getDataJsonBytes() {
                    return ((ChromaCalibration) this.instance).getDataJsonBytes();
                }

                public Builder setDataJson(String value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setDataJson(value);
                    return this;
                }

                public Builder clearDataJson() {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).clearDataJson();
                    return this;
                }

                public Builder setDataJsonBytes(ByteString value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setDataJsonBytes(value);
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public boolean hasPriority() {
                    return ((ChromaCalibration) this.instance).hasPriority();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public int getPriority() {
                    return ((ChromaCalibration) this.instance).getPriority();
                }

                public Builder setPriority(int value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setPriority(value);
                    return this;
                }

                public Builder clearPriority() {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).clearPriority();
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public boolean hasCalColorSetName() {
                    return ((ChromaCalibration) this.instance).hasCalColorSetName();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public String getCalColorSetName() {
                    return ((ChromaCalibration) this.instance).getCalColorSetName();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public ByteString getCalColorSetNameBytes() {
                    return ((ChromaCalibration) this.instance).getCalColorSetNameBytes();
                }

                public Builder setCalColorSetName(String value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setCalColorSetName(value);
                    return this;
                }

                public Builder clearCalColorSetName() {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).clearCalColorSetName();
                    return this;
                }

                public Builder setCalColorSetNameBytes(ByteString value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setCalColorSetNameBytes(value);
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public boolean hasCalColorSetReferenceDataJson() {
                    return ((ChromaCalibration) this.instance).hasCalColorSetReferenceDataJson();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public String getCalColorSetReferenceDataJson() {
                    return ((ChromaCalibration) this.instance).getCalColorSetReferenceDataJson();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public ByteString getCalColorSetReferenceDataJsonBytes() {
                    return ((ChromaCalibration) this.instance).getCalColorSetReferenceDataJsonBytes();
                }

                public Builder setCalColorSetReferenceDataJson(String value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setCalColorSetReferenceDataJson(value);
                    return this;
                }

                public Builder clearCalColorSetReferenceDataJson() {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).clearCalColorSetReferenceDataJson();
                    return this;
                }

                public Builder setCalColorSetReferenceDataJsonBytes(ByteString value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setCalColorSetReferenceDataJsonBytes(value);
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public boolean hasBatch() {
                    return ((ChromaCalibration) this.instance).hasBatch();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder
                public ChromaBatch getBatch() {
                    return ((ChromaCalibration) this.instance).getBatch();
                }

                public Builder setBatch(ChromaBatch value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setBatch(value);
                    return this;
                }

                public Builder setBatch(ChromaBatch.Builder builderForValue) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).setBatch(builderForValue.build());
                    return this;
                }

                public Builder mergeBatch(ChromaBatch value) {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).mergeBatch(value);
                    return this;
                }

                public Builder clearBatch() {
                    copyOnWrite();
                    ((ChromaCalibration) this.instance).clearBatch();
                    return this;
                }
            }
        }

        public static final class ChromaBatch extends GeneratedMessageLite<ChromaBatch, ChromaBatch.Builder> implements ChromaBatchOrBuilder {
            public static final int ADJUSTMENT_METHODS_FIELD_NUMBER = 2;
            public static final int BATCH_NUMBER_FIELD_NUMBER = 1;
            private static final ChromaBatch DEFAULT_INSTANCE;
            private static volatile Parser<ChromaBatch> PARSER;
            private Internal.ProtobufList<AdjustmentMethod> adjustmentMethods_ = emptyProtobufList();
            private int batchNumber_;
            private int bitField0_;

            static {
                ChromaBatch chromaBatch = new ChromaBatch();
                DEFAULT_INSTANCE = chromaBatch;
                registerDefaultInstance(ChromaBatch.class, chromaBatch);
            }

            private ChromaBatch() {
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
            public boolean hasBatchNumber() {
                return (this.bitField0_ & 1) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
            public int getBatchNumber() {
                return this.batchNumber_;
            }

            private void setBatchNumber(int value) {
                this.bitField0_ |= 1;
                this.batchNumber_ = value;
            }

            private void clearBatchNumber() {
                this.bitField0_ &= -2;
                this.batchNumber_ = 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
            public List<AdjustmentMethod> getAdjustmentMethodsList() {
                return this.adjustmentMethods_;
            }

            public List<? extends AdjustmentMethodOrBuilder> getAdjustmentMethodsOrBuilderList() {
                return this.adjustmentMethods_;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
            public int getAdjustmentMethodsCount() {
                return this.adjustmentMethods_.size();
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
            public AdjustmentMethod getAdjustmentMethods(int index) {
                return this.adjustmentMethods_.get(index);
            }

            public AdjustmentMethodOrBuilder getAdjustmentMethodsOrBuilder(int index) {
                return this.adjustmentMethods_.get(index);
            }

            private void ensureAdjustmentMethodsIsMutable() {
                Internal.ProtobufList<AdjustmentMethod> tmp = this.adjustmentMethods_;
                if (!tmp.isModifiable()) {
                    this.adjustmentMethods_ = GeneratedMessageLite.mutableCopy(tmp);
                }
            }

            private void setAdjustmentMethods(int index, AdjustmentMethod value) {
                value.getClass();
                ensureAdjustmentMethodsIsMutable();
                this.adjustmentMethods_.set(index, value);
            }

            private void addAdjustmentMethods(AdjustmentMethod value) {
                value.getClass();
                ensureAdjustmentMethodsIsMutable();
                this.adjustmentMethods_.add(value);
            }

            private void addAdjustmentMethods(int index, AdjustmentMethod value) {
                value.getClass();
                ensureAdjustmentMethodsIsMutable();
                this.adjustmentMethods_.add(index, value);
            }

            private void addAllAdjustmentMethods(Iterable<? extends AdjustmentMethod> values) {
                ensureAdjustmentMethodsIsMutable();
                AbstractMessageLite.addAll(values, this.adjustmentMethods_);
            }

            private void clearAdjustmentMethods() {
                this.adjustmentMethods_ = emptyProtobufList();
            }

            private void removeAdjustmentMethods(int index) {
                ensureAdjustmentMethodsIsMutable();
                this.adjustmentMethods_.remove(index);
            }

            public static ChromaBatch parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static ChromaBatch parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static ChromaBatch parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static ChromaBatch parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static ChromaBatch parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static ChromaBatch parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static ChromaBatch parseFrom(InputStream input) throws IOException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, input);
            }

            public static ChromaBatch parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static ChromaBatch parseDelimitedFrom(InputStream input) throws IOException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }

            public static ChromaBatch parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static ChromaBatch parseFrom(CodedInputStream input) throws IOException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, input);
            }

            public static ChromaBatch parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (ChromaBatch) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static Builder newBuilder() {
                return DEFAULT_INSTANCE.createBuilder();
            }

            public static Builder newBuilder(ChromaBatch prototype) {
                return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
            }

            @Override // com.google.protobuf.GeneratedMessageLite
            protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE:
                        return new ChromaBatch();
                    case NEW_BUILDER:
                        return new Builder();
                    case BUILD_MESSAGE_INFO:
                        return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u1004\u0000\u0002\u001b", new Object[]{"bitField0_", "batchNumber_", "adjustmentMethods_", AdjustmentMethod.class});
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER:
                        Parser<ChromaBatch> parser = PARSER;
                        if (parser == null) {
                            synchronized (ChromaBatch.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    case GET_MEMOIZED_IS_INITIALIZED:
                        return (byte) 1;
                    case SET_MEMOIZED_IS_INITIALIZED:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            public static ChromaBatch getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            public static Parser<ChromaBatch> parser() {
                return DEFAULT_INSTANCE.getParserForType();
            }

            public static final class Builder extends GeneratedMessageLite.Builder<ChromaBatch, Builder> implements ChromaBatchOrBuilder {
                private Builder() {
                    super(ChromaBatch.DEFAULT_INSTANCE);
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
                public boolean hasBatchNumber() {
                    return ((ChromaBatch) this.instance).hasBatchNumber();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
                public int getBatchNumber() {
                    return ((ChromaBatch) this.instance).getBatchNumber();
                }

                public Builder setBatchNumber(int value) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).setBatchNumber(value);
                    return this;
                }

                public Builder clearBatchNumber() {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).clearBatchNumber();
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
                public List<AdjustmentMethod> getAdjustmentMethodsList() {
                    return Collections.unmodifiableList(((ChromaBatch) this.instance).getAdjustmentMethodsList());
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
                public int getAdjustmentMethodsCount() {
                    return ((ChromaBatch) this.instance).getAdjustmentMethodsCount();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder
                public AdjustmentMethod getAdjustmentMethods(int index) {
                    return ((ChromaBatch) this.instance).getAdjustmentMethods(index);
                }

                public Builder setAdjustmentMethods(int index, AdjustmentMethod value) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).setAdjustmentMethods(index, value);
                    return this;
                }

                public Builder setAdjustmentMethods(int index, AdjustmentMethod.Builder builderForValue) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).setAdjustmentMethods(index, builderForValue.build());
                    return this;
                }

                public Builder addAdjustmentMethods(AdjustmentMethod value) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).addAdjustmentMethods(value);
                    return this;
                }

                public Builder addAdjustmentMethods(int index, AdjustmentMethod value) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).addAdjustmentMethods(index, value);
                    return this;
                }

                public Builder addAdjustmentMethods(AdjustmentMethod.Builder builderForValue) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).addAdjustmentMethods(builderForValue.build());
                    return this;
                }

                public Builder addAdjustmentMethods(int index, AdjustmentMethod.Builder builderForValue) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).addAdjustmentMethods(index, builderForValue.build());
                    return this;
                }

                public Builder addAllAdjustmentMethods(Iterable<? extends AdjustmentMethod> values) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).addAllAdjustmentMethods(values);
                    return this;
                }

                public Builder clearAdjustmentMethods() {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).clearAdjustmentMethods();
                    return this;
                }

                public Builder removeAdjustmentMethods(int index) {
                    copyOnWrite();
                    ((ChromaBatch) this.instance).removeAdjustmentMethods(index);
                    return this;
                }
            }
        }

        public interface ChromaBatchOrBuilder extends MessageLiteOrBuilder {
            AdjustmentMethod getAdjustmentMethods(int index);

            int getAdjustmentMethodsCount();

            List<AdjustmentMethod> getAdjustmentMethodsList();

            int getBatchNumber();

            boolean hasBatchNumber();
        }

        public static final class AdjustmentMethod extends GeneratedMessageLite<AdjustmentMethod, AdjustmentMethod.Builder> implements AdjustmentMethodOrBuilder {
            public static final int ADJUSTMENT_METHOD_DATA_FIELD_NUMBER = 1;
            public static final int ADJUSTMENT_METHOD_TYPE_FIELD_NUMBER = 2;
            public static final int DESC_FIELD_NUMBER = 5;
            private static final AdjustmentMethod DEFAULT_INSTANCE;
            private static volatile Parser<AdjustmentMethod> PARSER = null;
            public static final int PHYSICAL_TEXTURE_TYPE_FIELD_NUMBER = 3;
            public static final int PRIORITY_FIELD_NUMBER = 4;
            private int bitField0_;
            private int priority_;
            private String adjustmentMethodData_ = "";
            private String adjustmentMethodType_ = "";
            private String physicalTextureType_ = "";
            private String desc_ = "";

            static {
                AdjustmentMethod adjustmentMethod = new AdjustmentMethod();
                DEFAULT_INSTANCE = adjustmentMethod;
                registerDefaultInstance(AdjustmentMethod.class, adjustmentMethod);
            }

            private AdjustmentMethod() {
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public boolean hasAdjustmentMethodData() {
                return (this.bitField0_ & 1) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public String getAdjustmentMethodData() {
                return this.adjustmentMethodData_;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public ByteString getAdjustmentMethodDataBytes() {
                return ByteString.copyFromUtf8(this.adjustmentMethodData_);
            }

            private void setAdjustmentMethodData(String value) {
                value.getClass();
                this.bitField0_ |= 1;
                this.adjustmentMethodData_ = value;
            }

            private void clearAdjustmentMethodData() {
                this.bitField0_ &= -2;
                this.adjustmentMethodData_ = getDefaultInstance().getAdjustmentMethodData();
            }

            private void setAdjustmentMethodDataBytes(ByteString value) {
                this.adjustmentMethodData_ = value.toStringUtf8();
                this.bitField0_ |= 1;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public boolean hasAdjustmentMethodType() {
                return (this.bitField0_ & 2) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public String getAdjustmentMethodType() {
                return this.adjustmentMethodType_;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public ByteString getAdjustmentMethodTypeBytes() {
                return ByteString.copyFromUtf8(this.adjustmentMethodType_);
            }

            private void setAdjustmentMethodType(String value) {
                value.getClass();
                this.bitField0_ |= 2;
                this.adjustmentMethodType_ = value;
            }

            private void clearAdjustmentMethodType() {
                this.bitField0_ &= -3;
                this.adjustmentMethodType_ = getDefaultInstance().getAdjustmentMethodType();
            }

            private void setAdjustmentMethodTypeBytes(ByteString value) {
                this.adjustmentMethodType_ = value.toStringUtf8();
                this.bitField0_ |= 2;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public boolean hasPhysicalTextureType() {
                return (this.bitField0_ & 4) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public String getPhysicalTextureType() {
                return this.physicalTextureType_;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public ByteString getPhysicalTextureTypeBytes() {
                return ByteString.copyFromUtf8(this.physicalTextureType_);
            }

            private void setPhysicalTextureType(String value) {
                value.getClass();
                this.bitField0_ |= 4;
                this.physicalTextureType_ = value;
            }

            private void clearPhysicalTextureType() {
                this.bitField0_ &= -5;
                this.physicalTextureType_ = getDefaultInstance().getPhysicalTextureType();
            }

            private void setPhysicalTextureTypeBytes(ByteString value) {
                this.physicalTextureType_ = value.toStringUtf8();
                this.bitField0_ |= 4;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public boolean hasPriority() {
                return (this.bitField0_ & 8) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public int getPriority() {
                return this.priority_;
            }

            private void setPriority(int value) {
                this.bitField0_ |= 8;
                this.priority_ = value;
            }

            private void clearPriority() {
                this.bitField0_ &= -9;
                this.priority_ = 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public boolean hasDesc() {
                return (this.bitField0_ & 16) != 0;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public String getDesc() {
                return this.desc_;
            }

            @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
            public ByteString getDescBytes() {
                return ByteString.copyFromUtf8(this.desc_);
            }

            private void setDesc(String value) {
                value.getClass();
                this.bitField0_ |= 16;
                this.desc_ = value;
            }

            private void clearDesc() {
                this.bitField0_ &= -17;
                this.desc_ = getDefaultInstance().getDesc();
            }

            private void setDescBytes(ByteString value) {
                this.desc_ = value.toStringUtf8();
                this.bitField0_ |= 16;
            }

            public static AdjustmentMethod parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static AdjustmentMethod parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static AdjustmentMethod parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static AdjustmentMethod parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static AdjustmentMethod parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, data);
            }

            public static AdjustmentMethod parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static AdjustmentMethod parseFrom(InputStream input) throws IOException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, input);
            }

            public static AdjustmentMethod parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static AdjustmentMethod parseDelimitedFrom(InputStream input) throws IOException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }

            public static AdjustmentMethod parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static AdjustmentMethod parseFrom(CodedInputStream input) throws IOException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, input);
            }

            public static AdjustmentMethod parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (AdjustmentMethod) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static Builder newBuilder() {
                return DEFAULT_INSTANCE.createBuilder();
            }

            public static Builder newBuilder(AdjustmentMethod prototype) {
                return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
            }

            @Override // com.google.protobuf.GeneratedMessageLite
            protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE:
                        return new AdjustmentMethod();
                    case NEW_BUILDER:
                        return new Builder();
                    case BUILD_MESSAGE_INFO:
                        return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0005\u0000\u0001\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u1008\u0000\u0002\u1008\u0001\u0003\u1008\u0002\u0004\u1004\u0003\u0005\u1008\u0004", new Object[]{"bitField0_", "adjustmentMethodData_", "adjustmentMethodType_", "physicalTextureType_", "priority_", "desc_"});
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER:
                        Parser<AdjustmentMethod> parser = PARSER;
                        if (parser == null) {
                            synchronized (AdjustmentMethod.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    case GET_MEMOIZED_IS_INITIALIZED:
                        return (byte) 1;
                    case SET_MEMOIZED_IS_INITIALIZED:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            public static AdjustmentMethod getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            public static Parser<AdjustmentMethod> parser() {
                return DEFAULT_INSTANCE.getParserForType();
            }

            public static final class Builder extends GeneratedMessageLite.Builder<AdjustmentMethod, Builder> implements AdjustmentMethodOrBuilder {
                private Builder() {
                    super(AdjustmentMethod.DEFAULT_INSTANCE);
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public boolean hasAdjustmentMethodData() {
                    return ((AdjustmentMethod) this.instance).hasAdjustmentMethodData();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public String getAdjustmentMethodData() {
                    return ((AdjustmentMethod) this.instance).getAdjustmentMethodData();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public ByteString getAdjustmentMethodDataBytes() {
                    return ((AdjustmentMethod) this.instance).getAdjustmentMethodDataBytes();
                }

                public Builder setAdjustmentMethodData(String value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setAdjustmentMethodData(value);
                    return this;
                }

                public Builder clearAdjustmentMethodData() {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).clearAdjustmentMethodData();
                    return this;
                }

                public Builder setAdjustmentMethodDataBytes(ByteString value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setAdjustmentMethodDataBytes(value);
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public boolean hasAdjustmentMethodType() {
                    return ((AdjustmentMethod) this.instance).hasAdjustmentMethodType();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public String getAdjustmentMethodType() {
                    return ((AdjustmentMethod) this.instance).getAdjustmentMethodType();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public ByteString getAdjustmentMethodTypeBytes() {
                    return ((AdjustmentMethod) this.instance).getAdjustmentMethodTypeBytes();
                }

                public Builder setAdjustmentMethodType(String value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setAdjustmentMethodType(value);
                    return this;
                }

                public Builder clearAdjustmentMethodType() {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).clearAdjustmentMethodType();
                    return this;
                }

                public Builder setAdjustmentMethodTypeBytes(ByteString value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setAdjustmentMethodTypeBytes(value);
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public boolean hasPhysicalTextureType() {
                    return ((AdjustmentMethod) this.instance).hasPhysicalTextureType();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public String getPhysicalTextureType() {
                    return ((AdjustmentMethod) this.instance).getPhysicalTextureType();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public ByteString getPhysicalTextureTypeBytes() {
                    return ((AdjustmentMethod) this.instance).getPhysicalTextureTypeBytes();
                }

                public Builder setPhysicalTextureType(String value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setPhysicalTextureType(value);
                    return this;
                }

                public Builder clearPhysicalTextureType() {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).clearPhysicalTextureType();
                    return this;
                }

                public Builder setPhysicalTextureTypeBytes(ByteString value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setPhysicalTextureTypeBytes(value);
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public boolean hasPriority() {
                    return ((AdjustmentMethod) this.instance).hasPriority();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public int getPriority() {
                    return ((AdjustmentMethod) this.instance).getPriority();
                }

                public Builder setPriority(int value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setPriority(value);
                    return this;
                }

                public Builder clearPriority() {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).clearPriority();
                    return this;
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public boolean hasDesc() {
                    return ((AdjustmentMethod) this.instance).hasDesc();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public String getDesc() {
                    return ((AdjustmentMethod) this.instance).getDesc();
                }

                @Override // com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder
                public ByteString getDescBytes() {
                    return ((AdjustmentMethod) this.instance).getDescBytes();
                }

                public Builder setDesc(String value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setDesc(value);
                    return this;
                }

                public Builder clearDesc() {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).clearDesc();
                    return this;
                }

                public Builder setDescBytes(ByteString value) {
                    copyOnWrite();
                    ((AdjustmentMethod) this.instance).setDescBytes(value);
                    return this;
                }
            }
        }

        public interface AdjustmentMethodOrBuilder extends MessageLiteOrBuilder {
            String getAdjustmentMethodData();

            ByteString getAdjustmentMethodDataBytes();

            String getAdjustmentMethodType();

            ByteString getAdjustmentMethodTypeBytes();

            String getDesc();

            ByteString getDescBytes();

            String getPhysicalTextureType();

            ByteString getPhysicalTextureTypeBytes();

            int getPriority();

            boolean hasAdjustmentMethodData();

            boolean hasAdjustmentMethodType();

            boolean hasDesc();

            boolean hasPhysicalTextureType();

            boolean hasPriority();
        }
    }
}
